/*
 * Binds each HomeIndexBean.TabItem in the home header grid to a cell that shows its title and an
 * icon, taken from a remote URL when one is given and from a local drawable otherwise.
 */
package com.rc.ksb.ui.home.hot.adapter

import android.text.TextUtils
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.HomeIndexBean

import com.bumptech.glide.Glide

class HeaderGridAdapter : BaseQuickAdapter<HomeIndexBean.TabItem, BaseViewHolder>(R.layout.recycler_item_home_header_grid) {

    override fun convert(helper: BaseViewHolder, item: HomeIndexBean.TabItem) {
        item.run {
            helper.setText(R.id.tv_text, title)
            // Only values starting with "http" load through Glide; a null, empty or other value
            // falls back to resId. The !! cannot fail, since isEmpty is false only for non-null
            // text.
            if (TextUtils.isEmpty(image).not() && image!!.startsWith("http")) {
                Glide.with(context).load(image)
                        .error(R.drawable.ic_vector_drawable_image_error)
                        .centerCrop()
                        .placeholder(R.drawable.ic_vector_drawable_loading)
                        .into(helper.getView<ImageView>(R.id.iv_image))
            }
            else {
                helper.setImageResource(R.id.iv_image, resId)
            }
        }
    }
}
