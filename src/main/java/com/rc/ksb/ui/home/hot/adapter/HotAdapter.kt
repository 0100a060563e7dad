/*
 * Binds each HomeBean.Data goods record to a list cell with its image, title, price, sales count
 * and shop name, and opens GoodsDetailActivity with the goods and shop ids when the cell is
 * tapped. Implementing LoadMoreModule gives the adapter BaseQuickAdapter's load-more support for
 * paged lists.
 */
package com.rc.ksb.ui.home.hot.adapter

import android.content.Intent
import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.common.widget.NiceImageView
import com.rc.ksb.R
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.ui.goods.GoodsDetailActivity

import com.bumptech.glide.Glide

class HotAdapter : BaseQuickAdapter<HomeBean.Data, BaseViewHolder>(R.layout.recycler_item_home_item), LoadMoreModule {
    override fun convert(helper: BaseViewHolder, item: HomeBean.Data) {
        // A new listener is set on each bind, so a recycled view always opens the item currently
        // bound to it.
        helper.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(context, GoodsDetailActivity::class.java)
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an
                // Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("goodId", item.id)
                intent.putExtra("shopId", item.store.id)
                context.startActivity(intent)
            }
        })
        Glide.with(context).load(item.head_image)
            .error(R.drawable.ic_vector_drawable_image_error)
            .placeholder(R.drawable.ic_vector_drawable_loading)
            .centerCrop()
            .into(helper.getView<NiceImageView>(R.id.iv_image))
        // The texts are built here: price 9.9 shows as "¥9.9" and sales_number 12 as "已售12件".
        helper.setText(R.id.tv_name, item.title)
            .setText(R.id.tv_price, "¥" + item.price)
            .setText(R.id.tv_sold, "已售${item.sales_number}件")
            .setText(R.id.tv_shop, item.store.store_name)
    }
}
