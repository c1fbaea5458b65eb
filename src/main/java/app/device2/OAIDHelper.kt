/*
 * Fetches the device's OAID, VAID and AAID through the MdidSdkHelper SDK and stores them with
 * DeviceInfo.saveIds. requestOaid loads the native library, checks the certificate, and turns the
 * SDK's listener callback into a suspending call by resuming a cancellable continuation.
 * updateOAIDInfo runs that request against a 500 ms timer and returns false if the timer wins.
 */
package app.device2

import android.content.Context
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Forwards straight to requestOaid with no extra handling.
 */
suspend fun initOaid(context: Context, cert: String): Boolean {
    return requestOaid(context, cert)
}

// Races the OAID request against a short timeout; whichever finishes first cancels the other.
suspend fun updateOAIDInfo(context: Context, cert: String): Boolean {
    return coroutineScope {
        val get = async {
            initOaid(context, cert)
        }
        // This job only waits 500 ms, so its completion acts as the timeout clause of the select
        // below.
        val timeout = launch {
            delay(500)
        }

        select<Boolean> {
            // If the SDK answers first, for example at 200 ms with true, the timer is cancelled
            // and true is returned.
            get.onAwait {
                timeout.cancel()
                it
            }
            // If 500 ms pass first, the request is cancelled and false is returned.
            timeout.onJoin {
                get.cancel()
                false
            }
        }
    }
}

suspend fun requestOaid(context: Context, cert: String): Boolean {
    return suspendCancellableCoroutine {
        try {
            // The native library has to be loaded before any MdidSdkHelper call; a failure here
            // lands in the catch below.
            System.loadLibrary("msaoaidsec")
            val certReady = MdidSdkHelper.InitCert(context, cert)
            // A rejected certificate ends the call with false, and the SDK is never initialised.
            if (!certReady) {
                getLogger().logErrorWithTag("OAIDHelper", "MdidSdkHelper.InitCert() return false")
                it.resume(false)
                return@suspendCancellableCoroutine
            }

            // timeout
            MdidSdkHelper.setGlobalTimeout(5 * 1000)

            // Success is reported only through this listener, so the continuation is resumed from
            // onSupport.
            MdidSdkHelper.InitSdk(context, false, true, true, true, object : IIdentifierListener {
                override fun onSupport(idSupplier: IdSupplier) {
                    // Once the outer timeout has cancelled the continuation, a late callback
                    // neither saves the IDs nor resumes.
                    if (!it.isActive) return

                    DeviceInfo.saveIds(
                        oaid = idSupplier.oaid,
                        vaid = idSupplier.vaid,
                        aaid = idSupplier.aaid
                    )

                    it.resume(true)
                }
            })
        } catch (e: Throwable) {
            getLogger().logErrorWithTag("OAIDHelper", e.stackTraceToString())
            // The error reaches whoever awaits requestOaid; inside updateOAIDInfo it comes out of
            // coroutineScope.
            it.resumeWithException(e)
        }
    }
}
