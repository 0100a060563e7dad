/*
 * Renders one order per list row: the store name, a styled total price, the total item count, a
 * status label with up to two action buttons chosen by order_state, and thumbnails for up to three
 * items. Inside a state, is_close == 1 replaces the label with 已关闭. A single-item order may
 * instead show its item's refund message. Every state branch sets the visibility of both tv_item_1
 * and tv_item_2, so recycled holders never keep buttons from another order. LoadMoreModule lets
 * the list page in more orders through the adapter library.
 */
package com.rc.ksb.ui.order.adapter

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.OrderDetailBean
import com.bumptech.glide.Glide

/**
 * 订单列表
 */
class OrderStateAdapter : BaseQuickAdapter<OrderDetailBean, BaseViewHolder>(R.layout.recycler_item_order_state), LoadMoreModule {
    override fun convert(helper: BaseViewHolder, item: OrderDetailBean) {
        var builder = SpannableStringBuilder()
        builder.append("￥")
        builder.append(item.total_amount.toString())
        // The spans start at index 1, so the ￥ sign keeps its normal size and colour. For example,
        // total_amount 12.5 gives "￥12.5", and only "12.5" is enlarged 1.5 times and recoloured.
        builder.setSpan(
            RelativeSizeSpan(1.5f),
            1,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // 设置字体颜色
        builder.setSpan(
            ForegroundColorSpan(Color.parseColor("#302304")),
            1,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Sums each item's amount to get the total piece count. Amounts 2 and 3 give 共5件, and an
        // empty items list gives 共0件.
        var goodsNum = 0
        // 获取商品数量 int
        for (cart in item.items) {
            goodsNum += cart.amount
        }
        helper.setText(R.id.tv_shop, item.store.store_name)
            .setText(R.id.tv_price, builder)
            .setText(R.id.tv_num, "共" + goodsNum + "件")
        // 根据订单状态 动态改变 底部显示文字
        // 订单状态 0:已取消 10:待付款 20:待发货 25、30:待收货 40:已收货
        when (item.order_state) {
            // Cancelled orders set text on tv_item_1 but then hide both buttons, so only the label
            // is visible.
            0 -> {
                helper.setText(R.id.tv_state, "已取消")
                    .setText(R.id.tv_item_1, "再买一次")
                    .setBackgroundResource(R.id.tv_item_1, R.drawable.shape_order_state_gray_stroke_bg)
                    .setGone(R.id.tv_item_2, true)
                    .setGone(R.id.tv_item_1, true)
            }
            10 -> {
                helper.setText(R.id.tv_state, "待付款")
                    .setBackgroundResource(R.id.tv_state, R.drawable.shape_home_shop_activity_bg)
                    .setText(R.id.tv_item_1, "取消订单")
                    .setGone(R.id.tv_item_1, false)
                    .setBackgroundResource(R.id.tv_item_1, R.drawable.shape_order_state_gray_stroke_bg)
                    .setText(R.id.tv_item_2, "立即支付")
                    .setGone(R.id.tv_item_2, false)
                    .setBackgroundResource(R.id.tv_item_2, R.drawable.shape_order_state_red_bg)
                    .setTextColor(R.id.tv_item_2, ContextCompat.getColor(context, R.color.white))
            }
            // Awaiting shipment hides both buttons. Only the label can change after this.
            20 -> {
                helper.setText(R.id.tv_state, "待发货")
                    .setTextColor(R.id.tv_state, Color.parseColor("#E1232E"))
                    .setText(R.id.tv_item_1, "取消订单")
                    .setGone(R.id.tv_item_1, true)
                    .setBackgroundResource(R.id.tv_item_1, R.drawable.shape_order_state_gray_stroke_bg)
                    .setGone(R.id.tv_item_2, true)
                // If the order is closed, the label shows 已关闭. Otherwise only an order with
                // exactly one item may show a refund message, so multi-item orders keep 待发货.
                if (item.is_close == 1) {
                    helper.setText(R.id.tv_state, "已关闭")
                        .setGone(R.id.tv_item_1, true)
                        .setGone(R.id.tv_item_2, true)
                } else if (item.items.size == 1) {
                    // The break means at most the first item with a refund sets the label. With a
                    // single item, that is the only one.
                    for (cart in item.items.filter {
                        it.item_refund != null
                    }) {
                        helper.setText(R.id.tv_state, cart.item_refund?.msg)
                        break
                    }
                }
            }
            // States 25 and 30 both mean awaiting receipt and show the logistics and
            // confirm-receipt buttons.
            25, 30 -> {
                helper.setText(R.id.tv_state, "待收货")
                    .setTextColor(R.id.tv_state, Color.parseColor("#26C889"))
                    .setText(R.id.tv_item_1, "查看物流")
                    .setGone(R.id.tv_item_1, false)
                    .setBackgroundResource(R.id.tv_item_1, R.drawable.shape_order_state_gray_stroke_bg)
                    .setText(R.id.tv_item_2, "确认收货")
                    .setGone(R.id.tv_item_2, false)
                    .setTextColor(R.id.tv_item_2, ContextCompat.getColor(context, R.color.main_color))
                    .setBackgroundResource(R.id.tv_item_2, R.drawable.shape_order_state_red_stroke_bg)
                if (item.is_close == 1) {
                    helper.setText(R.id.tv_state, "已关闭")
                        .setGone(R.id.tv_item_1, true)
                        .setGone(R.id.tv_item_2, true)
                } else if (item.items.size == 1) {
                    // Same refund override as state 20, but messages containing 点击此处 are cut at
                    // the first comma, ASCII or full-width: "A,点击此处..." shows "A".
                    for (cart in item.items.filter {
                        it.item_refund != null
                    }) {
                        val msg = cart.item_refund?.msg!!
                        if (msg.contains("点击此处")) {
                            helper.setText(R.id.tv_state, msg.split(",", "，")[0])
                        } else {
                            helper.setText(R.id.tv_state, msg)
                        }
                        break
                    }
                }
            }
            // Received orders show only 前往评价 on tv_item_2, and only when no refund was applied for
            // and no review exists. In every other case both buttons are hidden.
            40 -> {
                helper.setText(R.id.tv_state, "已收货")
                // 前提条件，没有申请过 退款和退货
                if (item.refund_status == 0 && item.evaluation_state == 0) {
                    helper.setText(R.id.tv_state, "已收货")
                        .setText(R.id.tv_item_1, "申请退款")
                        .setGone(R.id.tv_item_1, true)
                        .setBackgroundResource(R.id.tv_item_1, R.drawable.shape_order_state_gray_stroke_bg)
                        .setText(R.id.tv_item_2, "前往评价")
                        .setGone(R.id.tv_item_2, false)
                        .setBackgroundResource(R.id.tv_item_2, R.drawable.shape_order_state_red_bg)
                        .setTextColor(R.id.tv_item_2, ContextCompat.getColor(context, R.color.white))
                } else {
                    helper.setGone(R.id.tv_item_1, true)
                    helper.setGone(R.id.tv_item_2, true)
                    // The label is chosen in priority order: reviewed, then closed, then a single
                    // item's refund message cut at the first comma. If none of these applies, the
                    // label stays 已收货.
                    if (item.evaluation_state == 1) {
                        helper.setText(R.id.tv_state, "已评价")
                    } else if (item.is_close == 1) {
                        helper.setText(R.id.tv_state, "已关闭")
                            .setGone(R.id.tv_item_1, true)
                            .setGone(R.id.tv_item_2, true)
                    } else if (item.items.size == 1) {
                        for (cart in item.items.filter {
                            it.item_refund != null
                        }) {
                            val msg = cart.item_refund?.msg!!
                            if (msg.contains("点击此处")) {
                                helper.setText(R.id.tv_state, msg.split(",", "，")[0])
                            } else {
                                helper.setText(R.id.tv_state, msg)
                            }
                            break
                        }
                    }
                }
                // This runs after both branches, so a closed order always ends as 已关闭. For
                // example, evaluation_state 1 with is_close 1 first sets 已评价, which this check
                // then overwrites.
                if (item.is_close == 1) {
                    helper.setText(R.id.tv_state, "已关闭")
                        .setGone(R.id.tv_item_1, true)
                        .setGone(R.id.tv_item_2, true)
                }
            }
            else -> {
                // Unknown states hide both buttons and set no label text.
                helper.setGone(R.id.tv_item_2, true)
                    .setGone(R.id.tv_item_1, true)
            }
        }

        // 加载第一个商品图片
        if (item.items.isNotEmpty()) {
            // The first thumbnail loads only when items is non-empty, so indexing items[0] cannot
            // fail here.
            Glide.with(context)
                .load(item.items[0].goods.image)
                .error(R.drawable.ic_vector_drawable_image_error)
                .placeholder(R.drawable.ic_vector_drawable_loading)
                .centerCrop()
                .into(helper.getView<ImageView>(R.id.iv_01))
        }
        // 判断是多个产品还是单个产品
        if (item.items.size > 1) {
            // With several items, the name and spec block is hidden and the thumbnails are shown
            // side by side. A 2-item order shows iv_01 and iv_02. An order with 3 or more items
            // also shows iv_03, and items past the third get no image.
            helper.setGone(R.id.ll_layout, true)
                .setGone(R.id.iv_02, false)
                .setGone(R.id.iv_03, true)
                .setGone(R.id.space, false)
            Glide.with(context)
                .load(item.items[1].goods.image)
                .placeholder(R.drawable.ic_vector_drawable_loading)
                .centerCrop()
                .error(R.drawable.ic_vector_drawable_image_error)
                .into(helper.getView<ImageView>(R.id.iv_02))
            // iv_03 was hidden just above and is shown again only when a third item exists.
            if (item.items.size > 2) {
                helper.setGone(R.id.iv_03, false)
                Glide.with(context)
                    .load(item.items[2].goods.image)
                    .placeholder(R.drawable.ic_vector_drawable_loading)
                    .error(R.drawable.ic_vector_drawable_image_error)
                    .centerCrop()
                    .into(helper.getView<ImageView>(R.id.iv_03))
            }
        } else {
            // With one item or none, the name and spec block is shown and the extra thumbnails are
            // hidden.
            helper.setGone(R.id.ll_layout, false)
                .setGone(R.id.iv_02, true)
                .setGone(R.id.iv_03, true)
                .setGone(R.id.space, true)
            // An empty order leaves tv_name and tv_spec untouched.
            if (item.items.isNotEmpty()) {
                helper.setText(R.id.tv_name, item.items[0].goods.title)
                    .setText(R.id.tv_spec, item.items[0].goods.spec_name)
            }
        }
    }
}
