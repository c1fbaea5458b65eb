/*
 * Forwards log calls to the LogManager singleton, so initLogger must run before any other method
 * here.
 */
package app

import android.content.Context
import app.log.LogManager

object AppLog {

    fun sendEvent(arguments: Any) {
        LogManager.getInstance().logObject(arguments)
    }

    /**
     * 打印日志
     */
    fun logInfo(tag: String, message: String) {
        LogManager.getInstance().logMessage("$tag:$message")
    }

    /**
     * 打印错误日志
     */
    fun logError(tag: String, msg: String, throwable: Throwable) {
        // For example, tag "Net" with msg "fail" becomes "Net:fail : <throwable message>"; the
        // stack trace is not passed on.
        LogManager.getInstance().logMessageWithTag(tag, "$tag:$msg : ${throwable.message}")
    }

    fun initLogger(context: Context, currentProcessName: String) {
        LogManager.init(context)
    }

    fun sendMap(arguments: Any) {
        if (arguments is HashMap<*, *>) {
            // Any argument that is not a HashMap uploads an empty map instead.
            LogManager.getInstance().uploadLog(arguments as HashMap<String?, Any>)
        }else{
            LogManager.getInstance().uploadLog(hashMapOf())
        }
    }
}
