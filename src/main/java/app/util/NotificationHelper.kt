/*
 * Builds notifications that open MainActivity when tapped. On Android O and later,
 * buildNotification first gets or creates a shared low-importance channel through
 * getOrCreateChannel and attaches it. On older versions it builds without a channel. It returns
 * the Builder, so the caller still builds and posts the notification.
 */
package app.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationManagerCompat
import app.core.App
import top.brimetor.mua.MainActivity
import top.brimetor.mua.R

object NotificationHelper {
    /**
     * Created on first use from App.app, so App.app must exist by then.
     */
    val notificationManager: NotificationManagerCompat by lazy { NotificationManagerCompat.from(App.app) }

    fun buildNotification(title: String, body: String): Notification.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                getOrCreateChannel(
                    "mua_app_channel",
                    "Mua应用通知",
                    true
                )
            // Request code 0 with the same Intent makes every notification share one
            // PendingIntent, and FLAG_IMMUTABLE keeps its Intent fixed.
            return Notification.Builder(App.app, channel.id).setContentTitle(title)
                .setContentText(body).setSmallIcon(R.drawable.mua_icon).setAutoCancel(true)
                .setChannelId(channel.id)
                .setContentIntent(
                    PendingIntent.getActivity(
                        App.app, 0, Intent(App.app, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        },
                        PendingIntent.FLAG_IMMUTABLE
                    )
                )
        } else {
            // Here FLAG_UPDATE_CURRENT replaces the extras of that shared PendingIntent with this
            // Intent's.
            return Notification.Builder(App.app).setContentTitle(title).setContentText(body)
                .setSmallIcon(R.drawable.mua_icon).setAutoCancel(true).setContentIntent(
                    PendingIntent.getActivity(
                        App.app, 0, Intent(App.app, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        },
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun getOrCreateChannel(id: String, name: String, silent: Boolean): NotificationChannel {
        // An existing channel is returned as is, so name and silent only take effect on the first
        // call for an id.
        return notificationManager.getNotificationChannel(id) ?: run {
            NotificationChannel(
                id,
                name,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                enableLights(!silent)
                enableVibration(!silent)
                // Overrides the constructor's default importance before registration, since
                // Android fixes a channel's importance once it is created.
                importance = NotificationManager.IMPORTANCE_LOW
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                // Registers inside apply, so the returned channel is already registered.
                notificationManager.createNotificationChannel(this)
            }
        }
    }
}
