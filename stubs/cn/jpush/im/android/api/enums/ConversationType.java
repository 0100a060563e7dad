// Stand-in for JMessage's cn.jpush.im.android.api.enums.ConversationType (IM service not available here):
// the kind of a conversation (this stand-in holds single ones only).
package cn.jpush.im.android.api.enums;

public enum ConversationType {
    single
}
