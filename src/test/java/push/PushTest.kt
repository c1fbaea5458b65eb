package push

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Dart

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @Test
    fun initAndSetAliasAnswerTheSdkCode() {
        val dart = Dart.start()
        assertEquals(true, dart.call("jpush/channel", "push:init", null).value)
        assertEquals(0, dart.call("jpush/channel", "push:set_alias", "user_42").value)
        assertEquals(6003, dart.call("jpush/channel", "push:set_alias", "no spaces").value)
    }

    @Test
    fun badAliasOrNoContextAnswersMinus666() {
        val dart = Dart.start()
        assertEquals(-666, dart.call("jpush/channel", "push:set_alias", 42).value)
        assertEquals("notImplemented", dart.call("jpush/channel", "push:nope", null).kind)
        // The base channel's route with no activity attached: no context.
        var answer: Any? = null
        PushHandler.onMethodCall(null, MethodCall("push:set_alias", "user_42"), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(code: String, message: String?, details: Any?) {}
            override fun notImplemented() {}
        })
        assertEquals(-666, answer)
    }
}
