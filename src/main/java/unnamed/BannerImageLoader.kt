package unnamed

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.rc.ksb.bean.BannerBean
import com.youth.banner.loader.ImageLoader

/**
 * Loads a banner page: a BannerBean's image (or a plain URL) into the page's ImageView.
 */
class BannerImageLoader : ImageLoader() {

    override fun displayImage(context: Context, path: Any?, imageView: ImageView) {
        Glide.with(context).load(if (path is BannerBean) path.image else path).centerCrop().into(imageView)
    }
}
