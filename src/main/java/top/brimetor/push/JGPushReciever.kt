/*
 * Turns JPush callbacks into app actions: when a notification arrives, is dismissed or is opened,
 * an analytics event carrying the message id is sent, and a new registration id is saved to
 * PushRegistry. Each override calls the base receiver first.
 */
package top.brimetor.push

import android.content.Context
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import analytics.AnalysisDispatcher
import push.PushRegistry

class JGPushReciever: JPushMessageReceiver() {

    override fun onNotifyMessageArrived(ctx: Context, message: NotificationMessage) {
        super.onNotifyMessageArrived(ctx, message)
        AnalysisDispatcher.trackEvent("PushMessageArrived", mapOf("mid" to message.msgId))
    }

    override fun onNotifyMessageDismiss(ctx: Context, message: NotificationMessage) {
        super.onNotifyMessageDismiss(ctx, message)
        AnalysisDispatcher.trackEvent("PushMessageDismiss", mapOf("mid" to message.msgId))
    }

    override fun onNotifyMessageOpened(ctx: Context, message: NotificationMessage) {
        super.onNotifyMessageOpened(ctx, message)
        AnalysisDispatcher.trackEvent("PushMessageOpened", mapOf("mid" to message.msgId))
    }

    override fun onRegister(ctx: Context, registrationId: String?) {
        super.onRegister(ctx, registrationId)
        // Null or blank ids return early, so PushRegistry.save only gets a real id; the null check
        // also lets the compiler treat registrationId as non-null below.
        if (registrationId.isNullOrBlank()) {
            return
        }
        PushRegistry.save(registrationId)
    }
}
