/*
 * Reads the bundled manifest.json asset into a JSONObject once, on first access, and offers typed
 * lookups over it. If the asset cannot be opened or parsed, every lookup sees an empty object and
 * gets its default.
 */
package app.config

import app.App
import io.flutter.FlutterInjector
import org.json.JSONObject

object AppConfig {
    private val config: JSONObject by lazy {
        val lookupKeyForAsset = FlutterInjector.instance().flutterLoader()
            .getLookupKeyForAsset("manifest.json")
        kotlin.runCatching {
            App.getApp().assets.open(lookupKeyForAsset).bufferedReader().use { e -> JSONObject(e.readText()) }
        }.getOrNull() ?: JSONObject()
    }

    fun get(key: String): Any? {
        return config.opt(key)
    }

    fun getBoolean(key: String): Boolean = config.optBoolean(key, false)

    fun getObject(key: String): JSONObject? {
        val js = config.optJSONObject(key)
        if (js != null) {
            // A nested "android" entry takes precedence over the whole object; if "android" exists
            // but is not an object, null is returned instead of the outer object.
            if (js.has("android")) {
                return js.optJSONObject("android")
            }
        }
        return js

    }

    fun getInt(key: String): Int {
        return config.optInt(key)
    }

    fun getJson() = config

    val isDebug
        get() = getBoolean("debug")
}
