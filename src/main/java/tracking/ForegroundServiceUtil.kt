package tracking

import android.app.Service
import android.os.Build
import android.util.Log
import app.App
import app.core.NotificationHelper
import device.monitor.BatteryReceiver

object ForegroundServiceUtil {
    fun startForeground(service: Service) {
        Log.i("ForegroundServiceUtil", "显示轨迹记录中")

        // Runs only on API 26 and above. Any exception from startForeground is caught and dropped,
        // so callers never see it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BatteryReceiver.getBatteryLevel(App.getApp())
            runCatching {
                service.startForeground(
                        20240418,
                        NotificationHelper.buildNotification(
                                "Mua",
                                "Mua正在运行中，请勿关闭"
                        ).build()
                )
            }
        }
    }
}
