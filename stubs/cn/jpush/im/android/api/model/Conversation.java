// Stand-in for JMessage's cn.jpush.im.android.api.model.Conversation (IM service not available here): a
// single conversation with one peer, its messages (oldest first) and unread count, kept in memory.
package cn.jpush.im.android.api.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;

public class Conversation {
    private final UserInfo target;
    private final List<Message> messages = new ArrayList<>();
    private int unReadMsgCnt;

    public Conversation(UserInfo target) {
        this.target = target;
    }

    /** The conversation with userName, created when there is none yet. */
    public static Conversation createSingleConversation(String userName) {
        return JMessageClient.conversationWith(userName);
    }

    public Object getTargetInfo() {
        return target;
    }

    public String getTargetId() {
        return target.getUserName();
    }

    public synchronized Message getLatestMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public int getUnReadMsgCnt() {
        return unReadMsgCnt;
    }

    public void resetUnreadCount() {
        unReadMsgCnt = 0;
    }

    /** Up to limit messages from the offset-th newest on, newest first. */
    public synchronized List<Message> getMessagesFromNewest(int offset, int limit) {
        List<Message> newestFirst = new ArrayList<>(messages);
        Collections.reverse(newestFirst);
        return new ArrayList<>(newestFirst.subList(Math.min(offset, newestFirst.size()), Math.min(offset + limit, newestFirst.size())));
    }

    public Message createSendTextMessage(String text) {
        return createSend(new TextContent(text));
    }

    public Message createSendImageMessage(File imageFile) {
        return createSend(new ImageContent(imageFile));
    }

    public Message createSendVoiceMessage(File voiceFile, int duration) {
        return createSend(new VoiceContent(voiceFile, duration));
    }

    /** Stand-in internal (JMessageClient): stores a sent or received message; a received one is unread. */
    public synchronized void add(Message message) {
        messages.add(message);
        if (message.getDirect() == MessageDirect.receive) unReadMsgCnt++;
    }

    /** From the logged-in user; null when nobody is logged in. */
    private Message createSend(MessageContent content) {
        UserInfo me = JMessageClient.getMyInfo();
        return me == null ? null : new Message(getTargetId(), me, content, MessageDirect.send, MessageStatus.send_going);
    }
}
