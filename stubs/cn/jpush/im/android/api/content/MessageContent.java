// Stand-in for JMessage's cn.jpush.im.android.api.content.MessageContent (IM service not available
// here): what a message carries.
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public abstract class MessageContent {
    public abstract ContentType getContentType();
}
