/*
 * Binds a two-level category list in one RecyclerView. Type 0 items become text headers and type 1
 * items become tiles with a name and an image. Each item's itemType picks both the layout
 * registered in init and the branch in convert, so the two must stay in step.
 */
package com.rc.ksb.ui.search.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.ClassificationItem
import com.rc.ksb.bean.SecondaryClassBean
import com.bumptech.glide.Glide

class ClassificationItemAdapter : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(null) {

    init {
        addItemType(0, R.layout.recycler_item_classification_title)
        addItemType(1, R.layout.recycler_item_classification_item)
    }

    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        when (item.itemType) {
            0 -> {
                // The casts depend on the type numbers matching the classes. An item whose
                // itemType does not fit its class throws ClassCastException.
                val header = item as ClassificationItem
                helper.setText(R.id.tv_text, header.text)
            }
            1 -> {
                val bean = item as SecondaryClassBean
                helper.setText(R.id.tv_text, bean.name)
                // Glide shows the loading drawable until the image arrives, and the error drawable
                // if the load fails.
                Glide.with(context).load(bean.pic).error(R.drawable.ic_vector_drawable_image_error).centerCrop()
                    .placeholder(R.drawable.ic_vector_drawable_loading).into(helper.getView<ImageView>(R.id.iv_image))
            }
        }
    }
}
