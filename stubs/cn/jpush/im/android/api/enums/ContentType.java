// Stand-in for JMessage's cn.jpush.im.android.api.enums.ContentType (IM service not available here):
// the kind of a message content.
package cn.jpush.im.android.api.enums;

public enum ContentType {
    text, image, voice
}
