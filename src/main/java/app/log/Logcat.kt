/*
 * Dumps the last 5000 logcat lines to a file; the timed variant waits at most timeout ms and
 * returns null on timeout or failure.
 */
package app.log

import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

fun dumpLogcat(path: String) = Runtime.getRuntime().exec("logcat -t 5000 -f $path").waitFor()
fun dumpLogcatWithTimeout(path: String, timeout: Long): Int? =
	runCatching {
        val task = FutureTask(Callable { dumpLogcat(path) })
        Thread(task).start()
        task.get(timeout, TimeUnit.MILLISECONDS)
    }.getOrNull()
