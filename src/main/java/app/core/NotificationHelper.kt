/*
 * Builds notifications that open the app when tapped. On Android O and later it first makes sure a
 * notification channel exists, because the builder must reference one. buildNotification targets
 * the component that AppIconManager reports as active, then picks a channel-based builder or a
 * legacy builder by SDK level. createChannel reuses an existing channel with the same id, and
 * otherwise creates and registers a new one. The manager is created lazily from the application
 * context on first use.
 */
package app.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationManagerCompat
import app.App
import appicon.AppIconManager
import top.brimetor.mua.MainActivity
import top.brimetor.mua.R

object NotificationHelper {
    private val managerLazy = lazy {
        NotificationManagerCompat.from(App.getApp())
    }

    fun buildNotification(title: String, text: String): Notification.Builder {
        val intent = Intent(App.getApp(), MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Replaces the class set above with the component name that AppIconManager reports, so
            // the tap opens that component instead.
            component = ComponentName(App.getApp().packageName, AppIconManager.getActiveActivityName())
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = "mua_app_channel"
            val channel = createChannel(id, "Mua应用通知", true)
            Notification.Builder(App.getApp(), channel.id)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_icon)
                .setAutoCancel(true)
                .setOngoing(true)
                .setChannelId(channel.id)
                .setContentIntent(
                    PendingIntent.getActivity(
                        App.getApp(),
                        0,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE
                    )
                )
        } else {
            Notification.Builder(App.getApp())
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_icon)
                .setAutoCancel(true)
                .setContentIntent(
                    PendingIntent.getActivity(
                        App.getApp(),
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
        }
    }

    // 创建一个notification通道
    @RequiresApi(Build.VERSION_CODES.O)
    fun createChannel(
        id: String,
        name: String,
        silent: Boolean,
    ): NotificationChannel {
        val oldCh = notificationManager.getNotificationChannel(id)
        // An existing channel is returned unchanged, so name, silent and importance only take
        // effect when the channel is first created.
        if (oldCh != null) return oldCh
        val importance = NotificationManager.IMPORTANCE_DEFAULT

        // The constructor's default importance is overwritten with IMPORTANCE_LOW before
        // registration, so the registered channel ends up low importance.
        return NotificationChannel(id, name, importance).apply {
            this.enableLights(!silent)
            this.enableVibration(!silent)
            //描述通知的重要性级别(优先级)
            this.importance = NotificationManager.IMPORTANCE_LOW
            //锁屏界面上的通知可见性
            this.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }.apply { notificationManager.createNotificationChannel(this) }
    }

    val notificationManager: NotificationManagerCompat
        get() = managerLazy.value
}
