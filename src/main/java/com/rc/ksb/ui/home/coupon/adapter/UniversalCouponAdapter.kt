package com.rc.ksb.ui.home.coupon.adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.CouponBean

class UniversalCouponAdapter : BaseQuickAdapter<CouponBean, BaseViewHolder>(R.layout.recycler_item_collect_universal_coupon) {

    override fun convert(helper: BaseViewHolder, item: CouponBean) {
        // Coupon value is shown as given, with only a "￥" prefix.
        helper.setText(R.id.tv_price, "￥${item.value}")
        //无门槛
        if (item.type == 3) {
            helper.setText(R.id.tv_limit, "无门槛")
        } else {
            helper.setText(R.id.tv_limit, "满${item.min_amount}可用")
        }
        if (item.is_received) {
            // The newlines stack the label one character per line. "领\n\n取" leaves a blank line so
            // two characters span the same height as three.
            helper.setText(R.id.tv_collect, "已\n领\n取")
        } else {
            helper.setText(R.id.tv_collect, "领\n\n取")
        }

        // This runs last, so the gray images and "已\n抢\n光" replace whatever the received check set
        // on tv_collect. A coupon still available gets the red images back on a recycled row.
        if (item.received == item.total) {
            helper.getView<ImageView>(R.id.iv_01).setImageResource(R.drawable.ic_collect_coupon_gray_left)
            helper.getView<View>(R.id.tv_collect).setBackgroundResource(R.drawable.ic_collect_coupon_gray_right)
            helper.setText(R.id.tv_collect, "已\n抢\n光")
        } else {
            helper.getView<ImageView>(R.id.iv_01).setImageResource(R.drawable.ic_coupon_red_left)
            helper.getView<View>(R.id.tv_collect).setBackgroundResource(R.drawable.ic_coupon_red_right)
        }
    }
}
