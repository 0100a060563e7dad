/*
 * Binds review rows for a list without load-more paging. It uses the same named-or-anonymous
 * header as the full review list, then sets only the review text.
 */
package com.rc.ksb.ui.goods.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.GoodsEvaluation

/**
 * 给商品的评论列表
 */
class GoodsDetailAdapter :
    BaseQuickAdapter<GoodsEvaluation.EvaluateInfo, BaseViewHolder>(R.layout.recycler_item_goods_detail) {
    override fun convert(helper: BaseViewHolder, item: GoodsEvaluation.EvaluateInfo) {
        // Only is_anonymous == 1 hides the reviewer; any other value loads the nickname and
        // avatar.
        if (item.is_anonymous != 1) {
            helper.setText(R.id.tv_name, item.user.nickname)
            Glide.with(context)
                .load(item.user.avatar)
                .error(R.drawable.ic_vector_drawable_image_error)
                .placeholder(R.drawable.ic_vector_drawable_loading)
                .centerCrop()
                .into(helper.getView<ImageView>(R.id.iv_image))
        } else {
            helper.setText(R.id.tv_name, "匿名评价")
            helper.getView<ImageView>(R.id.iv_image).setImageResource(R.drawable.ic_vector_drawable_anonymous)
        }
        // No date, spec or rating is bound here, so the row layout only needs name, image and
        // content views.
        helper.setText(R.id.tv_content, item.content)
    }
}
