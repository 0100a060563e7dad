package com.rc.ksb.ui.order.adapter

import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.OrderConfirmBean

import com.bumptech.glide.Glide

class ConfirmOrderAdapter() :
    BaseQuickAdapter<OrderConfirmBean.Goods, BaseViewHolder>(R.layout.recycler_item_confirm_order) {
    override fun convert(helper: BaseViewHolder,
                         item: OrderConfirmBean.Goods) {
        // Quantity gets an "x" prefix and price gets a "￥" prefix. For example, amount 3 shows
        // "x3" and price 12.5 shows "￥12.5".
        helper.setText(R.id.tv_num, "x${item.amount}")
            .setText(R.id.tv_text, item.title)
            .setText(R.id.tv_spec,
                item.spec_name)
            .setText(R.id.tv_shop, item.store.store_name)
            .setText(R.id.tv_price,
                "￥${item.price}")

        Glide.with(context).load(item.image)
            .error(R.drawable.ic_vector_drawable_image_error)
            .centerCrop()
            .placeholder(R.drawable.ic_vector_drawable_loading)
            .into(helper.getView<ImageView>(R.id.iv_image))

    }
}
