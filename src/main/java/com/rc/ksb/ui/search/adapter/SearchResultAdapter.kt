/*
 * Binds search results of two kinds. Type 1 rows hold a horizontal nested RecyclerView of
 * ImageTextAdapter cards. Type 3 rows show one product with its image, name, price, sales and
 * store, and open its detail page on tap. createSpaceDecoration supplies the spacing for the
 * nested list and is attached once per row view.
 */
package com.rc.ksb.ui.search.adapter

import android.content.Intent
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.common.widget.NiceImageView
import com.rc.ksb.R
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.ui.goods.GoodsDetailActivity
import com.rc.ksb.ui.recommend.adapter.ImageTextAdapter
import unnamed.DisplayUtils
import com.bumptech.glide.Glide

class SearchResultAdapter : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(null) {

    init {
        addItemType(1, R.layout.recycler_item_good_shop)
        addItemType(3, R.layout.recycler_item_home_item)
    }

    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {

        when (item.itemType) {
            1 -> {
                // A new adapter and layout manager are installed on every bind of a type-1 row; the
                // spacing decoration only on the first, so a recycled row keeps one.
                val adapter = ImageTextAdapter()
                val recyclerView = helper.getView<RecyclerView>(R.id.recyclerView)
                recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(createSpaceDecoration())
                recyclerView.adapter = adapter
            }
            3 -> {
                // Type 3 items must be HomeBean.Data, and any other class with that type throws
                // ClassCastException.
                val data = item as HomeBean.Data
                // The listener is replaced on every bind and captures this item's data, so a
                // recycled row opens the product it now shows. It passes the product's id and its
                // store's id as goodId and shopId.
                helper.itemView.setOnClickListener {
                    val intent = Intent(context, GoodsDetailActivity::class.java)
                    // NEW_TASK lets startActivity run even when the context is not an Activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("goodId", data.id)
                    intent.putExtra("shopId", data.store.id)
                    context.startActivity(intent)
                }
                val imageView = helper.getView<NiceImageView>(R.id.iv_image)
                Glide.with(context)
                    .load(data.head_image)
                    .placeholder(R.drawable.ic_vector_drawable_loading)
                    .error(R.drawable.ic_vector_drawable_image_error)
                    .centerCrop()
                    .into(imageView)

                // The price is prefixed with the yuan sign, and sales read as "sold N items", so a
                // sales_number of 5 shows 已售5件.
                helper.setText(R.id.tv_name, data.title)
                    .setText(R.id.tv_price, "¥" + data.price)
                    .setText(R.id.tv_sold, "已售" + data.sales_number + "件")
                    .setText(R.id.tv_shop, data.store.store_name)

            }
        }
    }

    fun createSpaceDecoration(): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                val layoutPosition = parent.getChildLayoutPosition(view)
                // For example, if dpToPx returns 24, position 0 gets 24 left and 12 right,
                // position 1 gets 12 on each side, and position 2 gets 12 left and 24 right. Both
                // outer edges and each gap between the three cards therefore come to 24. A child
                // with no layout position (-1) matches no branch.
                val space = DisplayUtils.dpToPx(context, 12f)
                // Only the first three items get horizontal spacing
                when (layoutPosition) {
                    0 -> {
                        outRect.left = space
                        outRect.right = space / 2
                    }
                    1 -> {
                        outRect.left = space / 2
                        outRect.right = space / 2
                    }
                    2 -> {
                        outRect.left = space / 2
                        outRect.right = space
                    }
                }
            }
        }
    }
}
