// Stand-in for JMessage's cn.jpush.im.api.BasicCallback (the Jiguang IM service cannot be reached here):
// the result of login and of sending a message, called on the main thread (code 0 = success).
package cn.jpush.im.api;

public abstract class BasicCallback {
    public abstract void gotResult(int responseCode, String responseMessage);
}
