/*
 * Binds one goods cell of a shop card's horizontal strip: a square image sized to a third of the
 * usable width, a name view held to the same width, the price from goods_common, and an image
 * loaded with Glide.
 */
package com.rc.ksb.ui.recommend.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.common.widget.NiceImageView
import com.rc.ksb.R
import com.rc.ksb.bean.ShopBean
import unnamed.DisplayUtils
import com.bumptech.glide.Glide

class ImageTextAdapter : BaseQuickAdapter<ShopBean.GoodsBean,BaseViewHolder>(R.layout.recycler_item_image_text){

    override fun convert(helper: BaseViewHolder, item: ShopBean.GoodsBean) {
        val width = DisplayUtils.getScreenWidth(context)
        val spacing = DisplayUtils.dpToPx(context, 12f)
        // Uses the same rule as the two-per-row tiles but divides by three, so a 1080px screen
        // with 36px gaps gives 312px; the name view gets the same width, so its text is never
        // wider than the image.
        val imgWidth = (width- spacing*4)/3
        val iv = helper.getView<NiceImageView>(R.id.iv_image)
        iv.layoutParams.height = imgWidth
        iv.layoutParams.width = imgWidth
        val nameView = helper.getView<View>(R.id.tv_name)
        nameView.layoutParams.width = imgWidth


        helper.setText(R.id.tv_name,item.title)
            .setText(R.id.tv_price,"￥"+item.goods_common.price)

        Glide.with(context).load(item.head_image)
            .error(R.drawable.ic_vector_drawable_image_error)
            .centerCrop()
            .placeholder(R.drawable.ic_vector_drawable_loading)
            .into(helper.getView(R.id.iv_image))
    }
}
