/*
 * Binds a mixed list of three row kinds. Each item's itemType picks a layout registered in init
 * and a branch in convert, which casts the item to its bean and fills text views and Glide-loaded
 * images. Type 1 shows a class name and picture, type 2 a title, and type 3 a square product image
 * with title, price and sales count. Load-more support comes from the LoadMoreModule interface.
 */
package com.rc.ksb.ui.home.child.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.bean.SecondaryClassBean
import com.rc.ksb.bean.Title
import unnamed.DisplayUtils
import com.bumptech.glide.Glide

class ChildAdapter : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(null), LoadMoreModule {

    /**
     * These type numbers must match the itemType values the beans report, because each branch in
     * convert casts the item to the bean for its number. convert has no branch for any other
     * number, so such rows are left unbound.
     */
    init {
        addItemType(1, R.layout.recycler_item_home_child_1)
        addItemType(2, R.layout.recycler_item_home_child_2)
        addItemType(3, R.layout.recycler_item_home_child_3)
    }

    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        when (item.itemType) {
            1 -> {
                val itemData = item as SecondaryClassBean
                helper.setText(R.id.tv_text, itemData.name)
                Glide.with(context).load(itemData.pic)
                    .error(R.drawable.ic_vector_drawable_image_error)
                    .placeholder(R.drawable.ic_vector_drawable_loading)
                    .centerCrop()
                    .into(helper.getView<ImageView>(R.id.iv_image))
            }
            2 -> {
                val itemData = item as Title
                helper.setText(R.id.tv_text, itemData.title)
            }

            3 -> {
                // The image is made square from the screen width: four times dpToPx(12) is
                // subtracted and the rest halved with integer division. For example, width 1080
                // with dpToPx giving 36 yields (1080 - 144) / 2 = 468 for both height and width.
                val imageView = helper.getView<ImageView>(R.id.iv_image)
                // 根据将设定好的padding重置item的高宽比
                val height =
                    (DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(
                        context,
                        12f
                    ) * 4) / 2
                imageView.layoutParams.height = height
                imageView.layoutParams.width = height

                val itemData = item as HomeBean.Data
                Glide.with(context).load(itemData.head_image)
                    .error(R.drawable.ic_vector_drawable_image_error)
                    .placeholder(R.drawable.ic_vector_drawable_loading)
                    .centerCrop()
                    .into(helper.getView<ImageView>(R.id.iv_image))
                helper.setText(R.id.tv_name, itemData.title)
                    .setText(R.id.tv_price, "￥" + itemData.price)
                    .setText(R.id.tv_sold, "已售" + itemData.sales_number + "件")
            }
        }
    }
}
