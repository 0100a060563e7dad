// Stand-in for JMessage's cn.jpush.im.android.api.JMessageClient (the Jiguang IM service cannot be
// reached here): an IM kept in memory for this process. Login, single conversations, sending, unread
// counts, and events handed on the main thread to the public onEvent* methods of registered receivers
// whose parameter type fits. Test hooks at the end play the peer and the notification tap.
package cn.jpush.im.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.event.NotificationClickEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

public class JMessageClient {
    /** Receiver -> priority; a higher priority gets an event first. */
    private static final Map<Object, Integer> receivers = new ConcurrentHashMap<>();
    /** Single conversations by peer user name, the least recently active first. */
    private static final LinkedHashMap<String, Conversation> conversations = new LinkedHashMap<>();
    private static final Map<String, UserInfo> users = new HashMap<>();
    private static UserInfo myInfo;
    /** The application that called init; reset() keeps it registered. */
    private static Context app;
    private static String appKey;
    /** Kept as set; this stand-in shows no system notifications. */
    private static int notificationFlag;

    /** The app is its own key here. */
    public static void init(Context context, boolean msgRoaming) {
        app = context;
        appKey = context.getPackageName();
    }

    public static void setNotificationFlag(int flag) {
        notificationFlag = flag;
    }

    public static void registerEventReceiver(Object receiver) {
        registerEventReceiver(receiver, 0);
    }

    public static void registerEventReceiver(Object receiver, int priority) {
        receivers.put(receiver, priority);
    }

    public static void unRegisterEventReceiver(Object receiver) {
        receivers.remove(receiver);
    }

    /** Any non-empty user name and password log in. */
    public static void login(String userName, String password, final BasicCallback callback) {
        final boolean ok = !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password);
        if (ok) myInfo = user(userName);
        post(() -> callback.gotResult(ok ? 0 : 1, ok ? "Success" : "user name and password must not be empty"));
    }

    /** Stand-in internal (Conversation): the sender of the messages created to send. */
    public static UserInfo getMyInfo() {
        return myInfo;
    }

    public static synchronized Conversation getSingleConversation(String userName, String appKey) {
        return conversations.get(userName);
    }

    /** This stand-in holds single conversations only. */
    public static Conversation getGroupConversation(long groupId) {
        return null;
    }

    /** Newest activity first. */
    public static synchronized List<Conversation> getConversationList() {
        List<Conversation> list = new ArrayList<>(conversations.values());
        Collections.reverse(list);
        return list;
    }

    public static synchronized boolean deleteSingleConversation(String userName) {
        return conversations.remove(userName) != null;
    }

    /** Stores the message; it turns send_success and its send-complete callback runs on the main thread afterwards. */
    public static void sendMessage(Message message) {
        store(message);
        post(message::sent);
    }

    /** Stand-in internal (Conversation.createSingleConversation): the conversation with userName, created when missing. */
    public static synchronized Conversation conversationWith(String userName) {
        Conversation c = conversations.get(userName);
        if (c == null) conversations.put(userName, c = new Conversation(user(userName)));
        return c;
    }

    // ---- test hooks (stand-in only) ----

    /** Sets the nickname and avatar URL shown for userName. */
    public static UserInfo putUser(String userName, String nickname, String avatar) {
        UserInfo u = user(userName);
        u.setNickname(nickname);
        u.setAvatar(avatar);
        return u;
    }

    /** A message from peer fromUserName arrives: stored in (a possibly new) conversation as unread, MessageEvent posted. */
    public static Message receiveMessage(String fromUserName, MessageContent content) {
        Message message = new Message(fromUserName, user(fromUserName), content, MessageDirect.receive, MessageStatus.receive_success);
        store(message);
        postEvent(new MessageEvent(message));
        return message;
    }

    /** The user taps the notification of message: NotificationClickEvent posted. */
    public static void clickNotification(Message message) {
        postEvent(new NotificationClickEvent(message));
    }

    /** Forgets receivers other than the app, conversations, profiles and the login (static state outlives a Robolectric test). */
    public static synchronized void reset() {
        receivers.keySet().retainAll(Collections.singleton(app));
        conversations.clear();
        users.clear();
        myInfo = null;
    }

    private static synchronized UserInfo user(String userName) {
        UserInfo u = users.get(userName);
        if (u == null) users.put(userName, u = new UserInfo(userName, appKey));
        return u;
    }

    /** Adds the message to its conversation and moves that to the top of the list. */
    private static synchronized void store(Message message) {
        Conversation c = conversationWith(message.getTargetID());
        c.add(message);
        conversations.remove(message.getTargetID());
        conversations.put(message.getTargetID(), c);
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    private static void postEvent(final Object event) {
        post(() -> {
            List<Map.Entry<Object, Integer>> byPriority = new ArrayList<>(receivers.entrySet());
            byPriority.sort((a, b) -> b.getValue() - a.getValue());
            for (Map.Entry<Object, Integer> r : byPriority) {
                for (Method m : r.getKey().getClass().getMethods()) {
                    if (m.getName().startsWith("onEvent") && m.getParameterTypes().length == 1 && m.getParameterTypes()[0].isInstance(event)) {
                        try {
                            m.invoke(r.getKey(), event);
                        } catch (ReflectiveOperationException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        });
    }
}
