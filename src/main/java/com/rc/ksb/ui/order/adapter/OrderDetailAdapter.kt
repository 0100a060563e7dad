/*
 * Binds each cart line of one order's detail screen: title, price, quantity, an optional spec
 * line, a thumbnail, and a return or refund label in tv_03. The label's text depends on
 * orderState, which the caller sets before rows bind. Rows already on screen keep their old label
 * until they are bound again.
 */
package com.rc.ksb.ui.order.adapter

import android.text.TextUtils
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.OrderDetailBean
import com.bumptech.glide.Glide
import unnamed.Logger

/**
 * 订单详情列表用的 adapter
 */
class OrderDetailAdapter : BaseQuickAdapter<OrderDetailBean.Cart, BaseViewHolder>(R.layout.recycler_item_order_detail) {

    /**
     * 订单状态只用来判断是否显示 退款/退货
     */
    var orderState: Int = 0

    // 右侧退货或者退款字样显示与隐藏
    override fun convert(helper: BaseViewHolder, item: OrderDetailBean.Cart) {
        helper.setText(R.id.tv_name, item.goods.title)
            .setText(R.id.tv_price, "￥" + item.price)
            .setText(R.id.tv_num, "x" + item.amount)
        // TextUtils.isEmpty is true for both null and "", so the spec view is hidden in either
        // case.
        if (!TextUtils.isEmpty(item.goods.spec_name)) {
            helper.setText(R.id.tv_spec, item.goods.spec_name.toString())
                .setGone(R.id.tv_spec, false)
        } else {
            helper.setGone(R.id.tv_spec, true)
        }
        Glide.with(context)
            .load(item.goods.image)
            .error(R.drawable.ic_vector_drawable_image_error)
            .centerCrop()
            .placeholder(R.drawable.ic_vector_drawable_loading)
            .into(helper.getView<ImageView>(R.id.iv_image))
        // 非对应状态才会隐藏
        if (orderState == 40 || orderState == 30) {
            // States 30 and 40 offer a return and state 20 offers a refund. If the line already
            // has an item_refund, its msg replaces the default word. For example, state 20 with a
            // refund on record shows that msg instead of 退款.
            Logger.log("orderState" + orderState)
            if (item.item_refund == null) {
                helper.setGone(R.id.tv_03, false)
                    .setText(R.id.tv_03, "退货")
            } else {
                helper.setGone(R.id.tv_03, false)
                    .setText(R.id.tv_03, item.item_refund.msg)
            }
        } else if (orderState == 20) {
            if (item.item_refund == null) {
                helper.setGone(R.id.tv_03, false)
                    .setText(R.id.tv_03, "退款")
            } else {
                helper.setGone(R.id.tv_03, false)
                    .setText(R.id.tv_03, item.item_refund.msg)
            }
        } else {
            // Any other state hides tv_03 explicitly, because a recycled holder could still show
            // the label from an earlier row.
            helper.setGone(R.id.tv_03, true)
        }
    }
}
