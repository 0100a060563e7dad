// Stand-in for JMessage's cn.jpush.im.android.api.content.VoiceContent (IM service not available here):
// the recording stays the local file it was made from, so "downloading" hands that file back.
package cn.jpush.im.android.api.content;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.Message;

public class VoiceContent extends MessageContent {
    private final File file;
    private final int duration;

    public VoiceContent(File file, int duration) {
        this.file = file;
        this.duration = duration;
    }

    /** Length in seconds. */
    public int getDuration() {
        return duration;
    }

    public void downloadVoiceFile(Message message, final DownloadCompletionCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(0, "Success", file));
    }

    @Override
    public ContentType getContentType() {
        return ContentType.voice;
    }
}
