/*
 * Finds privacy-gated initializers declared in the manifest meta-data, creates and initializes
 * them highest order first, and, while the user has not agreed, keeps them pending until
 * onPrivacyAgreed runs their deferred step. init must run before onPrivacyAgreed because it sets
 * appInstance, which onPrivacyAgreed passes to each initiator. The agreement flag lives in
 * AppConfig and is read fresh on every access.
 */
package app.privacy

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import app.core.App
import app.core.AppConfig
import top.brimetor.base.privacy.PrivacyInitiator

object PrivacyManager {
    @SuppressLint("StaticFieldLeak")
    private lateinit var appInstance: App

    // Initiators that still wait for the privacy agreement
    private val initiatorSet: MutableSet<PrivacyInitiator> by lazy { mutableSetOf() }
    /**
     * Holds every initiator enabled for this process, keyed by class name; initiatorSet holds only
     * those still waiting.
     */
    private val initiatorMap: MutableMap<String, PrivacyInitiator> by lazy { mutableMapOf() }

    val isPrivacyAgreed: Boolean
        get() = AppConfig.instance.isPrivacyAgreed

    fun init(app: App) {
        this.appInstance = app

        val appInfo = app.packageManager.getApplicationInfo(
            appInstance.packageName, PackageManager.GET_META_DATA
        )
        val metaData: Bundle = appInfo.metaData
        // Initiators are declared as manifest meta-data entries keyed by their class name
        for (key in metaData.keySet()) {
            val value = metaData[key]
            // Only String values containing "PrivacyInitiator" in any letter case qualify, so a
            // value "privacyinitiator" counts while an Int value is skipped.
            if (value !is String || !value.contains("PrivacyInitiator", ignoreCase = true)) {
                continue
            }
            try {
                val clazz = Class.forName(key)
                // Needs a public no-argument constructor; asSubclass throws if the class is not a
                // PrivacyInitiator, and the catch below logs it and moves on.
                val initiator = clazz.asSubclass(PrivacyInitiator::class.java).newInstance()
                if (!initiator.isEnabledInProcess(
                        App.processName,
                        App.isMainProcess
                    )
                ) {
                    continue
                }
                Log.d("PrivacyManager", "found initiator $key")
                initiatorMap[key] = initiator
            } catch (e: Throwable) {
                Log.e("PrivacyManager", "init initiator failed with ", e)
            }
        }

        // Higher order runs first, so orders 10, 5 and 0 initialize in that sequence; initialize
        // is not wrapped in try, so its exception leaves init.
        initiatorMap.values.sortedByDescending { it.order }
            .forEach {
                it.initialize(app, isPrivacyAgreed)
                if (!isPrivacyAgreed) {
                    initiatorSet.add(it)
                }
            }
    }

    /**
     * Persists agreement before App.app.onInit and the callbacks, so their isPrivacyAgreed reads
     * return true; a failing callback is logged and the rest still run, then the set is cleared.
     */
    fun onPrivacyAgreed() {
        AppConfig.instance.isPrivacyAgreed = true
        App.app.onInit()
        initiatorSet.sortedByDescending { it.order }
            .forEach {
                try {
                    it.onPrivacyAgreed(appInstance)
                } catch (e: Throwable) {
                    Log.e("PrivacyManager", "init onPrivacyAgree failed with ", e)
                }
            }
        initiatorSet.clear()
    }
}
