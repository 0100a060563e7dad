// Stand-in for JPush's cn.jpush.android.api.CustomMessage (push service not available here): the
// parameter type of JPushMessageReceiver.onMessage; the app reads none of its fields.
package cn.jpush.android.api;

public class CustomMessage {
}
