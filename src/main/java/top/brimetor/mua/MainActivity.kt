package top.brimetor.mua

import app.bridge.BasePlugin
import app.device2.DeviceInfoPlugin
import ads.pangle.PanglePlugin
import app.flutter.FlutterBridgePlugin
import app.log.CfBaseLogPlugin
import app.garrevex.GarrevexPlugin
import appicon.AppIconPlugin
import devicerecord.DeviceRecordPlugin
import app.qq.NoopFlutterPlugin
import app.stepcounter.StepCounterPlugin
import app.uikit.UikitPlugin
import flutter.plugin.EmptyFlutterPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import map.amap.MapPlugin
import mmkv.plugin.MmkvPlugin
import plugin.EnginePlugin
import push.flutter.FlutterPushPlugin
import tracking.LocationReceiver

/**
 * The Flutter host activity: adds every plugin of the app to the engine. The FlutterActivity
 * hands its launch intent, new intents and activity results to the plugins.
 */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(CfBaseLogPlugin())
        flutterEngine.plugins.add(MmkvPlugin())
        flutterEngine.plugins.add(UikitPlugin())
        flutterEngine.plugins.add(EnginePlugin())
        flutterEngine.plugins.add(EmptyFlutterPlugin())
        flutterEngine.plugins.add(FlutterBridgePlugin())
        flutterEngine.plugins.add(NoopFlutterPlugin())
        flutterEngine.plugins.add(DeviceInfoPlugin())
        flutterEngine.plugins.add(DeviceRecordPlugin())
        flutterEngine.plugins.add(AppIconPlugin())
        flutterEngine.plugins.add(GarrevexPlugin())
        flutterEngine.plugins.add(FlutterPushPlugin())
        flutterEngine.plugins.add(PanglePlugin())
        flutterEngine.plugins.add(BasePlugin())
        flutterEngine.plugins.add(MapPlugin())
        flutterEngine.plugins.add(StepCounterPlugin())
        EventChannel(flutterEngine.dartExecutor, "mua/location").setStreamHandler(LocationReceiver)
        LocationReceiver.register()
    }

    override fun onResume() {
        super.onResume()
        foreground = true
    }

    override fun onPause() {
        foreground = false
        super.onPause()
    }

    companion object {
        @Volatile
        private var foreground = false

        @JvmStatic
        fun isInForeground(): Boolean = foreground
    }
}
