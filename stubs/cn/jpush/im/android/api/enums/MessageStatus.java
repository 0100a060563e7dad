// Stand-in for JMessage's cn.jpush.im.android.api.enums.MessageStatus (IM service not available here):
// the state of a message.
package cn.jpush.im.android.api.enums;

public enum MessageStatus {
    send_going, send_success, send_fail, receive_success
}
