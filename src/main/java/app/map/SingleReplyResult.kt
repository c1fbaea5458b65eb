/*
 * Wraps a Flutter MethodChannel.Result so only the first success, error or notImplemented call is
 * forwarded; later calls are silently ignored.
 */
package app.map

import io.flutter.plugin.common.MethodChannel

class SingleReplyResult(delegate: io.flutter.plugin.common.MethodChannel.Result): io.flutter.plugin.common.MethodChannel.Result{
    private val delegate: io.flutter.plugin.common.MethodChannel.Result = delegate
    /**
     * Set only after the delegate returns, so if forwarding throws, the flag stays false and a
     * later reply still goes through.
     */
    private var replied: Boolean = false

    override fun success(result: Any?) {
        if (replied) {
            return
        }
        delegate.success(result)
        replied = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        if (replied) {
            return
        }
        delegate.error(errorCode, errorMessage, errorDetails)
        replied = true
    }

    override fun notImplemented() {
        if (replied) {
            return
        }
        delegate.notImplemented()
        replied = true
    }

}
