package tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import app.App
import app.AppLog
import io.flutter.plugin.common.EventChannel

/**
 * 地理位置注册器
 */
internal object LocationReceiver : EventChannel.StreamHandler, BroadcastReceiver() {

    /**
     * Sinks are keyed by the listen arguments, so several listeners can subscribe at once.
     */
    private val sinks : MutableMap<Any, EventChannel.EventSink>
            by lazy { mutableMapOf() }

    fun clearSinks() = sinks.clear()

    private fun broadcast(event: String) {
        for (sink in sinks.values) {
            runCatching { sink.success(event) }.onFailure { AppLog.logError("MainActivity", "write", it) }
        }
    }

    private var registered : Boolean = false
    /**
     * Registers at most once per process. From API 33 the receiver is registered as not exported;
     * below it, only senders holding mua.location.permission reach it.
     */
    fun register() {
        if (registered) {
            return
        }

        val filter = IntentFilter("mua.app.action.location")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            App.getApp().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            App.getApp().registerReceiver(this, filter, "mua.location.permission", null)
        }

        registered = true
    }

    override fun onCancel(arguments: Any?) {
        // Null arguments are ignored, as in onListen, which never stores them.
        arguments ?: return
        sinks.remove(arguments)?.endOfStream()
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        arguments ?: return
        // Ends any earlier sink under the same key before replacing it. The latest location is
        // replayed so a new listener gets a value at once.
        runCatching { sinks.remove(arguments)?.endOfStream() }
        sinks[arguments] = events
        lastData?.let { events.success(it) }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        intent ?: return
        if (intent.action == "mua.app.action.location") {
            val data = intent.getStringExtra("data")
            // Null or empty data is not forwarded, and the previous lastData is kept.
            if (data != null && data.isNotEmpty()) {
                lastData = data
                broadcast(data)
            }

            abortBroadcast()
        }
    }

    private var lastData: String? = null
}
