// Stand-in for Banner 1.4's com.youth.banner.loader.ImageLoader (library not available here): the app's
// loader puts the picture of one banner item (path) into the ImageView the Banner made for it.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
