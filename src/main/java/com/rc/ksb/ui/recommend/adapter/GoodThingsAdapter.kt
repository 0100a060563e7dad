/*
 * Binds a goods tile sized for two per row: it makes the image square from the screen width, loads
 * it with Glide, and fills in the title, the price and the sold count; LoadMoreModule adds the
 * adapter library's load-more support.
 */
package com.rc.ksb.ui.recommend.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.HomeBean
import unnamed.DisplayUtils
import com.bumptech.glide.Glide

class GoodThingsAdapter : BaseQuickAdapter<HomeBean.Data,BaseViewHolder>(R.layout.recycler_item_good_things),LoadMoreModule{

    override fun convert(helper: BaseViewHolder, item: HomeBean.Data) {
        val iv = helper.getView<ImageView>(R.id.iv_image)
        val width = DisplayUtils.getScreenWidth(context)
        val spacing = DisplayUtils.dpToPx(context, 12f)
        // Takes the screen width minus four 12dp gaps and splits it over two columns: a 1080px
        // screen with 36px gaps gives (1080 - 144) / 2 = 468px per side.
        val imgWidth = (width- spacing*4)/2
        iv.layoutParams.height = imgWidth
        iv.layoutParams.width = imgWidth
        Glide.with(context).load(item.head_image)
            .error(R.drawable.ic_vector_drawable_image_error)
            .placeholder(R.drawable.ic_vector_drawable_loading)
            .centerCrop()
            .into(helper.getView(R.id.iv_image))

        helper.setText(R.id.tv_name,item.title)
            .setText(R.id.tv_price,"￥"+item.price)
            .setText(R.id.tv_sold,"已售"+item.sales_number+"件")
    }
}
