/*
 * Binds coupon rows from CouponBean. Each row shows the value, the minimum spend and a validity
 * range cut from not_before and not_after. The name is the store name for store coupons and a
 * fixed platform label otherwise. The row's state comes from enabled, is_used and can_use, and the
 * use button opens CouponGoodsActivity for that coupon.
 */
package com.rc.ksb.ui.user.adapter

import android.content.Intent
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.CouponBean
import com.rc.ksb.ui.goods.CouponGoodsActivity

class CouponAdapter : BaseQuickAdapter<CouponBean, BaseViewHolder>(R.layout.recycler_item_coupon) {
    override fun convert(helper: BaseViewHolder, item: CouponBean) {
        helper.setText(R.id.tv_price, "￥${item.value}")
                .setText(R.id.tv_01, "满${item.min_amount}可用")
                .setText(R.id.tv_time, "有效：${item.not_before.substring(0, item.not_before.indexOf(" "))}-${item.not_after.substring(0, item.not_after.indexOf(" "))}")

        // A from value of 1 marks a store coupon, and any other value gets the platform label.
        if (1 == item.from){
            helper.setText(R.id.tv_name, item.store.store_name)
        }else {
            helper.setText(R.id.tv_name, "平台优惠券")
        }
        item.not_before.substring(0, item.not_before.indexOf(" "))
        // The checks run in order and the first match wins, so a coupon that is both disabled and
        // used shows the disabled text. Every branch sets the images, the enabled state and the
        // text, so a recycled view never keeps another coupon's state.
        if (!item.enabled){
            helper.setImageResource(R.id.iv_01, R.drawable.ic_coupon_gray_left)
                    .setImageResource(R.id.iv_02, R.drawable.ic_coupon_gray_right)
                    .setEnabled(R.id.tv_use, false)
                    .setText(R.id.tv_use, "已失效")
        }else if (item.is_used){
            helper.setImageResource(R.id.iv_01, R.drawable.ic_coupon_gray_left)
                    .setImageResource(R.id.iv_02, R.drawable.ic_coupon_gray_right)
                    .setEnabled(R.id.tv_use, false)
                    .setText(R.id.tv_use, "已使用")
        }else if (!item.can_use){
            helper.setImageResource(R.id.iv_01, R.drawable.ic_coupon_gray_left)
                    .setImageResource(R.id.iv_02, R.drawable.ic_coupon_gray_right)
                    .setEnabled(R.id.tv_use, false)
                    .setText(R.id.tv_use, "不可用")
        }else{
            helper.setImageResource(R.id.iv_01, R.drawable.ic_coupon_red_left)
                    .setImageResource(R.id.iv_02, R.drawable.ic_coupon_red_right)
                    .setEnabled(R.id.tv_use, true)
                    .setText(R.id.tv_use, "使用")
        }

        // The listener is set in every state, but a disabled tv_use does not deliver clicks, so
        // only usable coupons open the goods page.
        helper.getView<View>(R.id.tv_use).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                context.startActivity(Intent(context, CouponGoodsActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("couponId", item.id)
                    // The title embeds both amounts, so a min_amount of 100 and a value of 10 put
                    // 100 and 10 into the opened page's title.
                    putExtra("title", "优惠券（满${item.min_amount}减${item.value}）")
                })
            }

        })
    }

}
