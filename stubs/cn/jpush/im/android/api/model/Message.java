// Stand-in for JMessage's cn.jpush.im.android.api.model.Message (IM service not available here): one
// message of a single conversation, kept in memory.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.api.BasicCallback;

public class Message {
    /** User name of the peer of the conversation. */
    private final String targetId;
    private final UserInfo fromUser;
    private final MessageContent content;
    private final MessageDirect direct;
    private final long createTime = System.currentTimeMillis();
    private MessageStatus status;
    private BasicCallback onSendComplete;

    public Message(String targetId, UserInfo fromUser, MessageContent content, MessageDirect direct, MessageStatus status) {
        this.targetId = targetId;
        this.fromUser = fromUser;
        this.content = content;
        this.direct = direct;
        this.status = status;
    }

    public MessageContent getContent() {
        return content;
    }

    public ContentType getContentType() {
        return content.getContentType();
    }

    public MessageDirect getDirect() {
        return direct;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public UserInfo getFromUser() {
        return fromUser;
    }

    public String getFromAppKey() {
        return fromUser.getAppKey();
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getTargetID() {
        return targetId;
    }

    /** Only single conversations exist in this stand-in. */
    public ConversationType getTargetType() {
        return ConversationType.single;
    }

    public void setOnSendCompleteCallback(BasicCallback callback) {
        onSendComplete = callback;
    }

    /** Stand-in internal (JMessageClient.sendMessage): the message got through; tells the send-complete callback. */
    public void sent() {
        status = MessageStatus.send_success;
        if (onSendComplete != null) onSendComplete.gotResult(0, "Success");
    }
}
