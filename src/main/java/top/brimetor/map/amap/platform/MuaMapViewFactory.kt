package top.brimetor.map.amap.platform

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import map.amap.LifecycleProvider

/**
 * Creates a MuaMapView for each map the Dart side shows; the creation parameters arrive as a map.
 */
class MuaMapViewFactory(
    private val messenger: BinaryMessenger,
    private val lifecycleProvider: LifecycleProvider
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    @Suppress("UNCHECKED_CAST")
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        MuaMapView(context, viewId, args as Map<String, Any>?, messenger, lifecycleProvider)

    companion object {
        const val VIEW_TYPE = "mua_map"
    }
}
