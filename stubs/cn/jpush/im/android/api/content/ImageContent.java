// Stand-in for JMessage's cn.jpush.im.android.api.content.ImageContent (IM service not available here):
// the image stays the local file it was made from.
package cn.jpush.im.android.api.content;

import java.io.File;

import cn.jpush.im.android.api.enums.ContentType;

public class ImageContent extends MessageContent {
    private final File file;

    public ImageContent(File file) {
        this.file = file;
    }

    public String getLocalThumbnailPath() {
        return file.getPath();
    }

    @Override
    public ContentType getContentType() {
        return ContentType.image;
    }
}
