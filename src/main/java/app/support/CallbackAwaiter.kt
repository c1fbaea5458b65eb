/*
 * Suspends the caller after building a listener from the source and continuation. The listener is
 * registered with source.b and also installed as the cancellation handler.
 */
package app.support

import app.support.j_2
import kotlinx.coroutines.suspendCancellableCoroutine
import z9.d0_2
import z9.e

internal object CallbackAwaiter {
    suspend fun await(source: e): d0_2 {
        return suspendCancellableCoroutine { continuation ->
            val listener = j_2(source, continuation)
            source.b(listener)
            continuation.invokeOnCancellation(listener)
        }
    }

}
