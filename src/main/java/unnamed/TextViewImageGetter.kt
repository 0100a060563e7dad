package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Html.ImageGetter for HTML shown in a TextView: each <img src> is loaded with Glide, scaled to the
 * TextView's width, and the text is laid out again once the picture is there.
 */
class TextViewImageGetter(private val textView: TextView) : Html.ImageGetter {

    override fun getDrawable(source: String?): Drawable {
        val holder = PictureDrawable()
        Glide.with(textView.context).asBitmap().load(source).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                val available = textView.width - textView.paddingLeft - textView.paddingRight
                val width = if (available > 0) available else resource.width
                val height = resource.height * width / resource.width.coerceAtLeast(1)
                holder.picture = BitmapDrawable(textView.resources, resource).apply { setBounds(0, 0, width, height) }
                holder.setBounds(0, 0, width, height)
                textView.text = textView.text
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
        return holder
    }

    /**
     * Stands in the text for a picture until it has loaded.
     */
    private class PictureDrawable : Drawable() {
        var picture: Drawable? = null

        override fun draw(canvas: Canvas) {
            picture?.draw(canvas)
        }

        override fun setAlpha(alpha: Int) {
            picture?.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            picture?.colorFilter = colorFilter
        }

        @Suppress("DEPRECATION")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
