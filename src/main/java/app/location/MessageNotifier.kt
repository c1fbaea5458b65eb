/*
 * Shows system notifications for incoming Hyphenate chat text messages while the main activity is
 * not in the foreground. onMessageReceived keeps only text messages less than three seconds old.
 * showNotification then picks the notification tag and id. buildNotification creates the channel
 * when it is missing and assembles a notification that opens MainActivity when tapped. A message
 * marked onlyNotification produces a fixed typing notice instead of its text.
 */
package app.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import app.core.App
import com.hyphenate.EMMessageListener
import com.hyphenate.chat.EMMessage
import com.hyphenate.chat.EMTextMessageBody
import top.brimetor.mua.MainActivity
import top.brimetor.mua.R
import v.k_2

object MessageNotifier: EMMessageListener {

  /**
   * 构建通知
   * @param context 上下文
   * @param title 通知标题
   * @param msg 通知内容
   * @return Notification  构建好的通知
   */
  fun buildNotification(context: Context, title: String, msg: String): Notification {
    val launchIntent = Intent().apply {
      this.addCategory(Intent.CATEGORY_LAUNCHER)
      this.action = Intent.ACTION_MAIN
      this.setPackage(context.packageName)
      this.component = ComponentName(context, MainActivity::class.java)
      this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
    }
    // FLAG_UPDATE_CURRENT makes every notification reuse the same request-code-0 PendingIntent,
    // updated in place. FLAG_IMMUTABLE is added from API 30 on.
    val pendingIntentFlag =
      PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        PendingIntent.FLAG_IMMUTABLE
      } else {
        0
      }
    val contentIntent = PendingIntent.getActivity(
      context, 0, launchIntent,
      pendingIntentFlag
    )
    val now = System.currentTimeMillis()

    //针对android8.0之后需要建立通知通道
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // The channel is created only once. Apps cannot change a channel's settings after it exists,
      // so the settings below apply only on first creation.
      val channel = notificationManager.getNotificationChannel("mua-im")
      if (channel == null) {
        val notificationChannel = NotificationChannel(
          "mua-im", "聊天消息",
          NotificationManager.IMPORTANCE_DEFAULT
        )
        //设置闪光灯，需要硬件支持。控制LED闪光。设备不支持的时候，不起作用。
        notificationChannel.enableLights(true)
        //设置震动
        notificationChannel.enableVibration(true)
        //设置锁屏状态下可见的通知，私密程度比较高的通知可以设为VISIBILITY_SECRET
        notificationChannel.lockscreenVisibility =
          Notification.VISIBILITY_PRIVATE
        //读取应用图标来做为icon角标的显示
        notificationChannel.setShowBadge(true)
        notificationManager.createNotificationChannel(notificationChannel)
      }
    }

    return k_2.e_2(context, "mua-track")
      .L(R.drawable.mua_icon)
      .B(BitmapFactory.decodeResource(context.resources, R.drawable.mua_icon))
      .G(Color.WHITE)
      .m("service")
      .n("mua-im")
      .T(1)
      .t(title)
      .E(false)
      .F(true)
      .r(contentIntent).also { builder ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          builder.G(Color.WHITE)
        }

        builder.t(title)
        builder.s(msg)
        builder.U(now)
      }.b()
  }


  fun showNotification(message: EMMessage) {
    // 主页活动着就不通知
    if (MainActivity.isInForeground()) return

    val application = App.instance
    val isOnly = message.getBooleanAttribute("onlyNotification", false)
    val manager =
      application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // 收到特殊通知时的处理
    if (isOnly) {
      // Typing notices use the fixed id 1010 under the message id as tag, so a repeat for the same
      // message id replaces the earlier notice.
      manager.notify(
        message.msgId,
        1010,
        buildNotification(application, "Mua", "对方正在打字...")
      )
    } else {
      val id = message.msgId
      // 保证每个消息都会单独推出通知
      val noticeId = (message.localTime() / 1000).toInt()
      // The cast relies on onMessageReceived passing only TXT messages here.
      val txtBody = message.body as EMTextMessageBody
      manager.notify(
        id,
        noticeId,
        buildNotification(application, "您收到一条新消息", "TA:${txtBody.message}")
      )
    }

  }

  override fun onMessageReceived(messages: MutableList<EMMessage>?) {
    messages?.forEach {
      // 只展示活动时间的三秒以内的消息
      val isActive = System.currentTimeMillis() - it.localTime() < 3000L
      if (isActive && it.type == EMMessage.Type.TXT) {
        showNotification(it)
      }
    }
  }
}
