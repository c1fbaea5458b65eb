package push

import app.device2.DeviceInfo
import top.brimetor.base.push.PushProvider

/**
 * The push providers that started with the privacy initiators, and the store of the push token
 * (registration id) their receivers obtain.
 */
object PushRegistry {
    val providers = mutableSetOf<PushProvider>()

    fun register(provider: PushProvider) {
        providers += provider
    }

    fun save(token: String) = DeviceInfo.savePushToken(token)
}
