/*
 * Receives push SDK callbacks and forwards notification arrival, dismissal, opening and
 * registration events to a shared PushMessageListener. It also stores the push registration id
 * through DeviceInfo.
 */
package top.brimetor.push

import android.content.Context
import android.util.Log
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import app.device2.DeviceInfo
import push.flutter.PushMessageListener

class JGPushReceiver : JPushMessageReceiver() {

    override fun onNotifyMessageArrived(ctx: Context, message: NotificationMessage) {
        // The SDK's base handling runs first, and the event is forwarded only if a listener is
        // set. If none is set, the event is silently ignored.
        super.onNotifyMessageArrived(ctx, message)
        pushListener?.onNotificationArrived(message)
    }

    override fun onNotifyMessageDismiss(ctx: Context, message: NotificationMessage) {
        super.onNotifyMessageDismiss(ctx, message)
        pushListener?.onNotificationDismissed(message)
    }

    override fun onNotifyMessageOpened(ctx: Context, message: NotificationMessage) {
        super.onNotifyMessageOpened(ctx, message)
        pushListener?.onNotificationOpened(message)
    }

    override fun onRegister(ctx: Context, registrationId: String?) {
        super.onRegister(ctx, registrationId)
        // An empty or blank id is neither forwarded nor saved, which leaves any previously saved
        // token in place.
        if(registrationId.isNullOrBlank()){
            return
        }
        pushListener?.onRegisterIdReceived(registrationId)
        Log.i("devuser","get token:$registrationId")
        DeviceInfo.savePushToken(registrationId)
    }

    companion object {
        /**
         * This is shared by all receiver instances and is assigned from outside. Events are
         * dropped while it is null.
         */
        var pushListener: PushMessageListener? = null
    }
}
