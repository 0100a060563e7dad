// Stand-in for JMessage's cn.jpush.im.android.api.event.MessageEvent (IM service not available here):
// a message arrived; JMessageClient hands it to the registered receivers' onEvent methods.
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;

public class MessageEvent {
    private final Message message;

    public MessageEvent(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}
