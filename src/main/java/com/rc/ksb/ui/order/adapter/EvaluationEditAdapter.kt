package com.rc.ksb.ui.order.adapter

import android.text.TextUtils
import android.widget.ImageView
import android.widget.RatingBar

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.OrderDetailBean

import com.bumptech.glide.Glide

class EvaluationEditAdapter :
    BaseQuickAdapter<OrderDetailBean.Cart, BaseViewHolder>(R.layout.recycler_item_evaluation) {
    override fun convert(helper: BaseViewHolder,
                         item: OrderDetailBean.Cart) {
        // The listener is reattached on every bind and only updates tv_desc for the current row.
        helper.getView<RatingBar>(R.id.ratingBar)
            .setOnRatingBarChangeListener { ratingBar: RatingBar, rating: Float, fromUser: Boolean ->
                val ratingNum = ratingBar.rating.toInt()
                // A rating below 1 is raised to 1, so at least one star always stays. Setting the
                // rating enters this listener again with 1, which writes "很差".
                if (ratingNum == 0) {
                    ratingBar.rating = 1f
                } else if (ratingNum == 1) {
                    helper.setText(R.id.tv_desc, "很差")
                } else if (ratingNum == 2) {
                    helper.setText(R.id.tv_desc, "差")
                } else if (ratingNum == 3) {
                    helper.setText(R.id.tv_desc, "一般")
                } else if (ratingNum == 4) {
                    helper.setText(R.id.tv_desc, "很好")
                } else if (ratingNum == 5) {
                    helper.setText(R.id.tv_desc, "非常好")
                }
            }
        Glide.with(context).load(item.goods.image)
            .error(R.drawable.ic_vector_drawable_image_error)
            .placeholder(R.drawable.ic_vector_drawable_loading)
            .centerCrop()
            .into(helper.getView<ImageView>(R.id.iv_image))
        helper.setText(R.id.tv_name, item.goods.title)
        // The spec line is hidden when spec_name is null or empty.
        if (!TextUtils.isEmpty(item.goods.spec_name)) {
            helper.setText(R.id.tv_spec,
                item.goods.spec_name)
                .setGone(R.id.tv_spec, false)
        } else {
            helper.setGone(R.id.tv_spec, true)
        }
    }
}
