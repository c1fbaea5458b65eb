package widgetkit

import android.appwidget.AppWidgetManager
import android.content.Intent
import app.App
import com.tencent.mmkv.MMKV
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * `widgetkit:*` on the base channel: Dart keeps the home-screen widgets' data in the
 * `widget.store` MMKV store and asks the widgets to refresh.
 */
object WidgetKitHandler {

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // {key, value}: a String value is stored, a null value removes the key.
            "widgetkit:save" -> {
                val key = call.argument<String>("key")
                if (key.isNullOrBlank()) {
                    result.success(false)
                    return
                }
                val store = MMKV.mmkvWithID("widget.store")
                val value = call.argument<String>("value")
                if (value == null) store.removeValueForKey(key) else store.encode(key, value)
                result.success(true)
            }
            // {ui}: the refresh each widget provider of this app handles (AppWidgetBase); answers
            // how many providers were asked.
            "widgetkit:refresh" -> {
                val app = App.getApp()
                val providers = AppWidgetManager.getInstance(app).installedProviders
                    .filter { it.provider.packageName == app.packageName }
                providers.forEach {
                    app.sendBroadcast(
                        Intent("brimetor.appwidget.refresh")
                            .setComponent(it.provider)
                            .setPackage(app.packageName)
                            .putExtra("ui", call.argument<Boolean>("ui") ?: false)
                    )
                }
                result.success(providers.size)
            }
            else -> result.notImplemented()
        }
    }
}
