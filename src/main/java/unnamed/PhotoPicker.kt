/*
 * Starts an image-only gallery pick from an activity. selectPhotos configures the selector with
 * compression and with GlideEngine before forResult launches it. The selector then calls
 * GlideEngine to draw its previews, folder covers and grid cells.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

/**
 * Opens the PictureSelector gallery for images; the picks come back to the activity's
 * onActivityResult under requestCode, each with a compressed copy (compressPath).
 */
object PhotoPicker {

    @JvmStatic
    fun selectPhotos(activity: Activity, requestCode: Int) {
        PictureSelector.create(activity)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(GlideEngine)
            .isCompress(true)
            .forResult(requestCode)
    }

    object GlideEngine : ImageEngine {
        override fun loadImage(context: Context, url: String, imageView: ImageView) {
            Glide.with(context).load(url).into(imageView)
        }

        /**
         * This overload ignores the long-image view and the completion callback. The picture
         * always goes into the plain ImageView, and the callback is not invoked here.
         */
        override fun loadImage(
            context: Context, url: String, imageView: ImageView,
            longImageView: SubsamplingScaleImageView?, callback: OnImageCompleteCallback?
        ) {
            Glide.with(context).load(url).into(imageView)
        }

        /**
         * Folder covers and grid cells are center-cropped to fill their views; the two full-image
         * loaders above load without cropping.
         */
        override fun loadFolderImage(context: Context, url: String, imageView: ImageView) {
            Glide.with(context).load(url).centerCrop().into(imageView)
        }

        override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
            Glide.with(context).load(url).centerCrop().into(imageView)
        }
    }
}
