/*
 * Binds each HomeItemGoods in a load-more-capable list to one row. Glide loads head_image
 * center-cropped, with a loading drawable until the image arrives and an error drawable if it
 * fails. Chained setText calls fill in the title, the store name, a prefixed price and the sales
 * count inside a fixed label.
 */
package com.rc.ksb.ui.home.tab.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.HomeItemGoods

import com.bumptech.glide.Glide

class TabAdapter : BaseQuickAdapter<HomeItemGoods, BaseViewHolder>(R.layout.recycler_item_home_item),
    LoadMoreModule {
    override fun convert(helper: BaseViewHolder, item: HomeItemGoods) {
        Glide.with(context).load(item.head_image)
            .placeholder(R.drawable.ic_vector_drawable_loading)
            .error(R.drawable.ic_vector_drawable_image_error)
            .centerCrop()
            .into(helper.getView(R.id.iv_image))

        helper.setText(R.id.tv_name, item.title)
            .setText(R.id.tv_shop, item.store_name)
            .setText(R.id.tv_price, "\uffe5${item.price}")
            .setText(R.id.tv_sold, "已售${item.sales_number}件")
    }
}
