// Stand-in for JMessage's cn.jpush.im.android.api.event.NotificationClickEvent (IM service not available here):
// the user tapped the notification of a message; JMessageClient hands it to the registered receivers' onEvent methods.
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;

public class NotificationClickEvent {
    private final Message message;

    public NotificationClickEvent(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}
