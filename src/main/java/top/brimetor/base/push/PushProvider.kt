/*
 * Base push provider that registers itself with PushRegistry whenever applyPrivacy runs, whatever
 * the agreed flag.
 */
package top.brimetor.base.push

import app.App

import push.PushRegistry

import top.brimetor.base.privacy.PrivacyInitiator

abstract class PushProvider : PrivacyInitiator {
    abstract fun getChannel(): String

    override fun applyPrivacy(app: App, agreed: Boolean) {
        PushRegistry.register(this)
    }

    override fun getOrder(): Int = 100
}
