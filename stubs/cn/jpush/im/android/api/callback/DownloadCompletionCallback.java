// Stand-in for JMessage's cn.jpush.im.android.api.callback.DownloadCompletionCallback (IM service not
// available here): gets the local file of a media content, on the main thread (code 0 = success).
package cn.jpush.im.android.api.callback;

import java.io.File;

public abstract class DownloadCompletionCallback {
    public abstract void onComplete(int responseCode, String responseMessage, File file);
}
