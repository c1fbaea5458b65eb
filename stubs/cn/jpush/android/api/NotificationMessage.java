// Stand-in for JPush's notification message (JPush Android SDK, not served): the fields a JPush
// notification broadcast carries.
package cn.jpush.android.api;

public class NotificationMessage {
    public String msgId;
    public String notificationTitle;
    public String notificationContent;
    public String notificationExtras;
}
