/*
 * Abstract log backend whose subclasses write entries, judge upload eligibility and perform a
 * suspending upload, which uploadFromJava launches in a fresh MainScope coroutine, returning its
 * Job.
 */
package app.log

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

abstract class BaseLog {
    abstract fun writeLog(level: LogLevel, msg: String, tag: String?)

    abstract suspend fun doUpload(silently: Boolean, biz: String, deviceId: String, uid: String?)

    abstract fun canUpload(toRecipients: List<String>, biz: String, deviceId: String): Boolean

    fun uploadFromJava(silently: Boolean, biz: String, deviceId: String, uid: String?): Job {
        return MainScope().launch {
            doUpload(silently, biz, deviceId, uid)
        }
    }
}
