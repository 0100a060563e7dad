// Stand-in for JMessage's cn.jpush.im.android.api.enums.MessageDirect (IM service not available here):
// whether a message was sent by the logged-in user or received.
package cn.jpush.im.android.api.enums;

public enum MessageDirect {
    send, receive
}
