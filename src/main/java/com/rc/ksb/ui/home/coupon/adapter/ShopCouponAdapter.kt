/*
 * Binds each shop coupon row of the list: store name, face value, minimum spend, remaining count,
 * a claim button whose text and colors follow the coupon's state, and up to three goods thumbnails
 * with prices. BaseQuickAdapter calls convert for each shown row with a recycled holder, so every
 * branch sets the button and slot views fully for the current coupon. The LoadMoreModule interface
 * lets the owning screen attach a load-more footer to this adapter.
 */
package com.rc.ksb.ui.home.coupon.adapter

import android.graphics.Color
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.ShopGoodsCoupon
import com.bumptech.glide.Glide

class ShopCouponAdapter : BaseQuickAdapter<ShopGoodsCoupon, BaseViewHolder>(R.layout.recycler_item_shop_coupon), LoadMoreModule {

    override fun convert(helper: BaseViewHolder, item: ShopGoodsCoupon) {

        // The remaining count is total minus received: a coupon with total 10 and received 3 shows
        // 仅剩7. Amounts are inserted as they come, with no number formatting.
        helper.setText(R.id.tv_name, item.store.store_name)
                .setText(R.id.tv_10, "￥${item.value}")
                .setText(R.id.tv_11, "满${item.min_amount}可用")
                .setText(R.id.tv_13, "仅剩${item.total - item.received}")

        // The sold-out test runs before is_received, so a coupon that is both claimed and
        // exhausted shows the gray 已抢完 badge, not 去使用. Only exact equality of total and received
        // counts as sold out.
        if (item.total == item.received) {//已抢完
            helper.setText(R.id.tv_12, "已抢完")
                    .setBackgroundResource(R.id.tv_12, R.drawable.shape_order_state_gray_bg)
                    .setTextColor(R.id.tv_12, Color.WHITE)
        } else if (item.is_received) {//已领取
            helper.setText(R.id.tv_12, "去使用")
                    .setBackgroundResource(R.id.tv_12, R.drawable.shape_order_state_red_stroke_bg)
                    .setTextColor(R.id.tv_12, ContextCompat.getColor(context, R.color.main_color))
        } else {// a recycled row may still show another coupon's state
            helper.setText(R.id.tv_12, "领取")
                    .setBackgroundResource(R.id.tv_12, R.drawable.shape_order_state_red_bg)
                    .setTextColor(R.id.tv_12, Color.WHITE)
        }
        // Each slot shows only when the coupon has goods for it, so a recycled row keeps no slot
        // hidden or shown from another coupon.
        helper.setVisible(R.id.iv_01, item.goods.isNotEmpty()).setVisible(R.id.tv_01, item.goods.isNotEmpty())
                .setVisible(R.id.iv_02, item.goods.size > 1).setVisible(R.id.tv_02, item.goods.size > 1)
                .setVisible(R.id.iv_03, item.goods.size > 2).setVisible(R.id.tv_03, item.goods.size > 2)
        //根据个数加载
        when (item.goods.size) {
            // No goods: no slot shows.
            0 -> {}
            1 -> {
                // Glide loads asynchronously into the slot's ImageView. It shows the loading
                // drawable until the image arrives and the error drawable if the load fails, and
                // centerCrop scales the image to fill the view and crops the overflow.
                Glide.with(context)
                        .load(item.goods[0].head_image)
                        .error(R.drawable.ic_vector_drawable_image_error)
                        .placeholder(R.drawable.ic_vector_drawable_loading)
                        .centerCrop()
                        .into(helper.getView<ImageView>(R.id.iv_01))
                helper.setText(R.id.tv_01, "￥${item.goods[0].price}")

                // These hides repeat what the visibility lines above already set for a count of 1,
                // so the row ends up the same either way.
                helper.setVisible(R.id.iv_02, false)
                        .setVisible(R.id.tv_02, false)

                        .setVisible(R.id.iv_03, false)
                        .setVisible(R.id.tv_03, false)
            }
            // With two goods, slots 1 and 2 are filled in list order and slot 3 stays hidden.
            2 -> {
                Glide.with(context)
                        .load(item.goods[0].head_image)
                        .error(R.drawable.ic_vector_drawable_image_error)
                        .centerCrop()
                        .placeholder(R.drawable.ic_vector_drawable_loading)
                        .into(helper.getView<ImageView>(R.id.iv_01))
                helper.setText(R.id.tv_01, "￥${item.goods[0].price}")

                Glide.with(context)
                        .load(item.goods[1].head_image)
                        .error(R.drawable.ic_vector_drawable_image_error)
                        .centerCrop()
                        .placeholder(R.drawable.ic_vector_drawable_loading)
                        .into(helper.getView<ImageView>(R.id.iv_02))
                helper.setText(R.id.tv_02, "￥${item.goods[1].price}")

                helper.setVisible(R.id.iv_03, false)
                        .setVisible(R.id.tv_03, false)
            }
            else -> {
                // This branch covers every count of 3 or more and reads entries 0 to 2.
                // Anything past the third item is not shown.
                Glide.with(context)
                        .load(item.goods[0].head_image)
                        .error(R.drawable.ic_vector_drawable_image_error)
                        .centerCrop()
                        .placeholder(R.drawable.ic_vector_drawable_loading)
                        .into(helper.getView<ImageView>(R.id.iv_01))
                helper.setText(R.id.tv_01, "￥${item.goods[0].price}")

                Glide.with(context)
                        .load(item.goods[1].head_image)
                        .error(R.drawable.ic_vector_drawable_image_error)
                        .centerCrop()
                        .placeholder(R.drawable.ic_vector_drawable_loading)
                        .into(helper.getView<ImageView>(R.id.iv_02))
                helper.setText(R.id.tv_02, "￥${item.goods[1].price}")

                Glide.with(context)
                        .load(item.goods[2].head_image)
                        .error(R.drawable.ic_vector_drawable_image_error)
                        .centerCrop()
                        .placeholder(R.drawable.ic_vector_drawable_loading)
                        .into(helper.getView<ImageView>(R.id.iv_03))
                helper.setText(R.id.tv_03, "￥${item.goods[2].price}")
            }
        }

    }
}
