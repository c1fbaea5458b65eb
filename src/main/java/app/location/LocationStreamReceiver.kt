/*
 * Bridges location broadcasts to Flutter. A dynamically registered receiver takes JSON strings
 * from the location action and pushes each one to every EventChannel sink. Sinks sit in a map
 * keyed by the listen payload, so one native stream serves several Dart subscribers. The newest
 * JSON is cached so that a subscriber joining later gets it at once. Nothing arrives until
 * startReceiving is called, and stopReceiving undoes it.
 */
package app.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import app.App
import app.AppLog
import io.flutter.plugin.common.EventChannel

object LocationStreamReceiver : BroadcastReceiver(), EventChannel.StreamHandler {
  /**
   * The map is created on first access to sinks. clearSinks only empties it and does not call
   * endOfStream on the removed sinks.
   */
  private val sinksLazy = lazy { mutableMapOf<Any, EventChannel.EventSink>() }
  private var registered = false
  private var lastJson: String? = null

  fun clearSinks() {
    sinks.clear()
  }

  private val sinks: MutableMap<Any, EventChannel.EventSink> by sinksLazy

  /**
   * 接收到的send都会push一个event，就是一个string 一次发送多个观察者
   */
  fun sendToSinks(json: String) {
    sinks.forEach {
      try {
        it.value.success(json)
      } catch (e: Throwable) {
        AppLog.logError("GpsTrackLogic", "write", e)
      }
    }
  }


  /**
   * 接收定位广播，将其中的数据发送给所有订阅者
   */
  override fun onReceive(
    context: Context?,
    intent: Intent?
  ) {
    intent?.let {
      if (it.action == "mua.app.action.location") {
        val data = it.getStringExtra("data")
        if (data != null && data.isNotEmpty()) {
          // Kept so a later subscriber gets the latest fix straight away in onListen().
          lastJson = data
          // 当通信发送event到flutter时，检查一下有没有订阅
          // 有的话才发送，没有的话不发送
          sendToSinks(data)
        }
        it.run {
          // 广播中止
          abortBroadcast()
        }
      }
    }
  }

  /**
   * native and flutter通信相关函数List -------------------------------------
   */

  /**
   * flutter订阅，sink就是flutter的一个标识。在dart中，flutter会监听返回的stream，当这个payload变化的时候（即一个新的event,），
   * dart就会做出处理
   * @param payload 一个标识
   */
  override fun onListen(payload: Any?, sink: EventChannel.EventSink) {
    // A null payload cannot key the map, so that listen is ignored and its sink never receives
    // anything.
    if (payload != null) {

      runCatching {
        // 如果存在 取消订阅再重新订阅
        sinks.remove(payload)?.endOfStream()
      }

      sinks[payload] = sink

      // 每次有新的订阅到来都先将位置信息传递一下
      lastJson?.let {
        sink.success(it)
      }
    }
  }

  /**
   * 当flutter取消订阅的时候，native端的channel的key将会被删除
   * @param payload 一个标识
   */
  override fun onCancel(payload: Any?) {
    if (payload != null) {
      sinks.remove(payload)?.endOfStream()
    }
  }

  fun startReceiving() {
    if (registered) return

    with(App.getApp()) {
      // 注册广播接收器
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From API 33 the receiver declares its export state, and RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        this.registerReceiver(
          this@LocationStreamReceiver,
          IntentFilter("mua.app.action.location"),
          Context.RECEIVER_NOT_EXPORTED
        )
      } else {
        // Below API 33 only senders holding the app's signature permission get through.
        this.registerReceiver(this@LocationStreamReceiver, IntentFilter("mua.app.action.location"), "mua.location.permission", null)
      }
      registered = true
    }
  }

  fun stopReceiving() {
    if (registered) {
      with(App.getApp()) {
        unregisterReceiver(this@LocationStreamReceiver)
        registered = false
      }
    }

  }

}
