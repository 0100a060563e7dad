// Stand-in for JPush's cn.jpush.android.api.NotificationMessage (push service not available here): the
// parameter type of JPushMessageReceiver.onNotifyMessage*; the app reads none of its fields.
package cn.jpush.android.api;

public class NotificationMessage {
}
