/*
 * Shows a vertical stack of full-width images, one per URL, rebuilt from scratch on each
 * setImageList call.
 */
package com.rc.ksb.ui.goods.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import com.bumptech.glide.Glide

class GoodsDetailView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :LinearLayoutCompat(context,attrs,defStyleAttr){

    init {
        orientation = VERTICAL
    }

    fun setImageList(list: MutableList<String>) {
        // Old images are removed first, so repeated calls replace the stack instead of appending
        // to it.
        removeAllViews()
        list.forEach { url ->
            val imageView = AppCompatImageView(context)
            val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            Glide.with(context)
                .load(url)
                .centerCrop()
                .into(imageView)
            // Views are added in list order, so the first URL appears at the top; an empty list
            // leaves the view blank.
            addView(imageView, layoutParams)
        }
    }
}
