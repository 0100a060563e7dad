package com.rc.ksb.ui.order.adapter

import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.OrderConfirmBean

import unnamed.p4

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

        p4.t(context).k(item.image)
            .j(R.drawable.ic_vector_drawable_image_error)
            .h()
            .U(R.drawable.ic_vector_drawable_loading)
            .t0(helper.getView<ImageView>(R.id.iv_image))

    }
}
