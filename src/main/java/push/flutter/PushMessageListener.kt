/*
 * Lists the events the push receiver reports, which FlutterPushPlugin implements to forward each
 * one to Dart.
 */
package push.flutter

import cn.jpush.android.api.NotificationMessage

interface PushMessageListener {
    fun onNotificationArrived(notificationMessage: NotificationMessage)
    fun onNotificationOpened(notificationMessage: NotificationMessage)
    fun onRegisterIdReceived(registerId: String)
    fun onNotificationDismissed(notificationMessage: NotificationMessage)
}
