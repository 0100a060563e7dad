/*
 * Binds each CouponBean to a coupon row. It first picks the action button's label and colour from
 * mode and the remaining stock, then fills in the price, threshold and remaining count. The
 * enabled check runs last, so a disabled coupon ends as 已失效 with grey text and transparent images
 * in every mode.
 */
package com.rc.ksb.ui.shop.adpter

import android.graphics.Color
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.CouponBean

class CollectCouponsAdapter : BaseQuickAdapter<CouponBean, BaseViewHolder>(R.layout.recycler_item_collect_coupon) {

    //区分模式 0:领取优惠券 1:使用优惠券
    var mode = 0

    /**
     * Any mode other than 0 or 1 leaves tv_collect as the recycled view last set it.
     */
    override fun convert(helper: BaseViewHolder, item: CouponBean) {
        if (mode == 1) {
            helper
                .setText(R.id.tv_collect, "使用")
                .setTextColor(R.id.tv_collect, Color.WHITE)
                .setGone(R.id.tv_02, true)
        } else if (mode == 0) {
            // Remaining stock is total minus received. For example, total 50 and received 50 gives
            // 0, which shows 已抢光 in grey. Any non-zero difference, including a negative one, falls
            // to the 领券 branch.
            if (item.total - item.received == 0) {
                helper
                    .setText(R.id.tv_collect, "已抢光")
                    .setTextColor(R.id.tv_collect, Color.parseColor("#989898"))
            } else {// 领券 again on a recycled row that showed 已抢光
                helper
                    .setText(R.id.tv_collect, "领券")
                    .setTextColor(R.id.tv_collect, Color.WHITE)
            }
        }

        helper
            .setText(R.id.tv_price, "￥" + item.value)
            .setText(R.id.tv_01, "满" + item.min_amount + "可用")
        // This is set in every mode, even though mode 1 hides tv_02.
        helper.setText(R.id.tv_02, "剩余" + (item.total - item.received) + "张")
        if (!item.enabled) {
            helper.getView<ImageView>(R.id.iv_01).setImageResource(R.drawable.ic_coupon_transparent_left)
            helper.getView<ImageView>(R.id.iv_02).setImageResource(R.drawable.ic_coupon_transparent_right)
            // This overrides any label chosen above.
            helper.setText(R.id.tv_collect, "已失效").setTextColor(R.id.tv_collect, Color.parseColor("#989898"))
        } else {
            helper.getView<ImageView>(R.id.iv_01).setImageResource(R.drawable.ic_coupon_red_left)
            helper.getView<ImageView>(R.id.iv_02).setImageResource(R.drawable.ic_coupon_red_right)
        }
    }
}
