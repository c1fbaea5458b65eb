/*
 * Wraps a MethodChannel.Result so that only the first reply of any kind reaches the delegate, and
 * later calls do nothing.
 */
package map.amap

import io.flutter.plugin.common.MethodChannel

class ResultWrapper(private val delegate: MethodChannel.Result) : MethodChannel.Result {

    /**
     * Set only after the delegate call returns, so a delegate that throws leaves it false.
     */
    private var responded = false

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        if (responded)
            return
        delegate.error(errorCode, errorMessage, errorDetails)
        responded = true
    }

    override fun notImplemented() {
        if (responded)
            return
        delegate.notImplemented()
        responded = true
    }

    override fun success(result: Any?) {
        if (responded)
            return
        delegate.success(result)
        responded = true
    }
}
