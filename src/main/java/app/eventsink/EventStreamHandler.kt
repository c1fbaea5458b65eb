/*
 * Keeps one event sink per listener on an event channel that is registered as soon as the object
 * is constructed, keyed by the string form of the listen arguments. sendEvent delivers to one key
 * or to every sink, and dispose unregisters the handler and drops all sinks.
 */
package app.eventsink

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel

abstract class EventStreamHandler(
    binding: FlutterPlugin.FlutterPluginBinding,
    channelName: String
) : EventChannel.StreamHandler {

    val sinks: MutableMap<String, EventChannel.EventSink> by lazy { mutableMapOf() }
    lateinit var channel: EventChannel

    init {
        channel = EventChannel(binding.binaryMessenger, channelName).also {
            it.setStreamHandler(this)
        }
    }


    open fun dispose(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setStreamHandler(null)
        sinks.clear()
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        events ?: return
        // Null arguments land under the key "null". A second listen with the same key replaces the
        // earlier sink without ending it.
        sinks[arguments.toString()] = events
    }

    override fun onCancel(arguments: Any?) {
        sinks.remove(arguments.toString())?.endOfStream()
    }

    /**
     * 发送事件
     * @param key 目标key，null广播
     * @param data value
     */
    fun sendEvent(key: String?, data: Any) {
        if (key != null) {
            sinks[key]?.success(data)
        } else {
            sinks.forEach {
                it.value.success(data)
            }
        }
    }
}
