/*
 * Runs a block at most once across threads: the caller that moves status from 0 to 1 runs it, and
 * the others spin until status is 2.
 */
package app.log

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

class RunOnce {
    private val status: AtomicInteger = AtomicInteger(0)

    fun runSafely(runnable: Runnable) {
        while (status.get() < 2) {
            if (status.get() == 0 && status.compareAndSet(0, 1)) {
                runCatching {
                    runnable.run()
                }.onFailure { e ->
                    Log.e("RunOnce", "", e)
                }
                // Set even after a failure, so the block is never retried.
                status.set(2)
                break
            }
        }
    }
}
