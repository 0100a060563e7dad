/*
 * Binds each review into a row of a list that supports load-more paging. Named reviews show the
 * reviewer's nickname and a Glide-loaded avatar. Anonymous reviews show a fixed label and icon
 * instead. Every row then gets the date, the review text, a goods/spec label and a star rating.
 */
package com.rc.ksb.ui.goods.adapter

import android.widget.ImageView
import android.widget.RatingBar
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.GoodsEvaluation

/**
 * 给商品的评论列表
 */
class EvaluationListAdapter :
    BaseQuickAdapter<GoodsEvaluation.EvaluateInfo, BaseViewHolder>(R.layout.recycler_item_evaluation_list),
    LoadMoreModule {
    override fun convert(helper: BaseViewHolder, item: GoodsEvaluation.EvaluateInfo) {
        // Only the value 1 counts as anonymous; 0 or any other value shows the reviewer's
        // identity.
        if (item.is_anonymous != 1) {
            helper.setText(R.id.tv_name, item.user.nickname)
            Glide.with(context)
                .load(item.user.avatar)
                .error(R.drawable.ic_vector_drawable_image_error)
                .centerCrop()
                .placeholder(R.drawable.ic_vector_drawable_loading)
                .into(helper.getView<ImageView>(R.id.iv_image))
        } else {
            helper.setText(R.id.tv_name, "匿名评价")
            // The fixed icon is set explicitly, and a pending avatar load cleared, so a recycled row
            // never keeps or later gets an earlier reviewer's avatar.
            Glide.with(context).clear(helper.getView<ImageView>(R.id.iv_image))
            helper.getView<ImageView>(R.id.iv_image).setImageResource(R.drawable.ic_vector_drawable_anonymous)
        }
        helper.setText(R.id.tv_time, item.created_at)
            .setText(R.id.tv_content, item.content)
            .setText(R.id.tv_spec, "${item.goods_name}/${item.spec_name}")
        // scores is passed straight to the RatingBar, which clamps it to the bar's star count.
        helper.getView<RatingBar>(R.id.ratingBar).rating = item.scores
    }

}
