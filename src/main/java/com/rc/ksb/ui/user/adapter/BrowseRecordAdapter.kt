/*
 * Binds a browsing-history list that mixes two kinds of rows: type 0 rows show a time heading from
 * a HistoryRecord, and type 1 rows show one goods entry from a HistoryRecord.Info. Each goods
 * checkbox is tied to the entry's checked flag through BrowseRecordCheckListener, so selection is
 * stored on the data objects rather than on recycled views. The editMode flag hides or shows those
 * checkboxes. Tapping a goods row opens GoodsDetailActivity with the entry's goods_mid_id.
 */
package com.rc.ksb.ui.user.adapter

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.HistoryRecord
import com.rc.ksb.ui.goods.GoodsDetailActivity
import com.bumptech.glide.Glide

class BrowseRecordAdapter : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(null), LoadMoreModule {

    /**
     * The type numbers select the layouts, and convert casts by the same numbers, so a type 0 item
     * must be a HistoryRecord and a type 1 item a HistoryRecord.Info, or binding throws
     * ClassCastException.
     */
    init {
        addItemType(0, R.layout.recycler_item_browse_record_1)
        addItemType(1, R.layout.recycler_item_collect_goods)
    }

    private var editMode = false
    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        when (item.itemType) {
            0 -> {
                helper.setText(R.id.tv_time, (item as HistoryRecord).enter_time)
            }
            1 -> {
                val info = item as HistoryRecord.Info
                // The state is restored from the data on every bind, and the listener is replaced
                // so it writes to the item now shown in this recycled view.
                helper.getView<CheckBox>(R.id.checkbox).isChecked = info.checked
                helper.getView<CheckBox>(R.id.checkbox).setOnClickListener(BrowseRecordCheckListener(item))
                helper.setGone(R.id.checkbox, !editMode)
                // When sg is null, the image and name views are left as they are.
                if (info.sg != null){
                    Glide.with(context)
                            .load(info.sg.head_image)
                            .error(R.drawable.ic_vector_drawable_image_error)
                            .placeholder(R.drawable.ic_vector_drawable_loading)
                            .centerCrop().into(helper.getView<ImageView>(R.id.iv_image))

                    helper.setText(R.id.tv_name, info.sg.title)
                }
                helper.setText(R.id.tv_shop, info.store.store_name)
                        .setText(R.id.tv_price, "￥${info.goods_common?.price}")
                helper.itemView.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        context.startActivity(Intent(context, GoodsDetailActivity::class.java).apply {
                            putExtra("goodId", info?.goods_mid_id)
                            // NEW_TASK lets the start succeed even when the adapter's context is
                            // not an Activity.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        })
                    }

                })
            }
        }
    }

    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
        // Rebinding every row makes the checkbox visibility follow the new mode at once.
        notifyDataSetChanged()
    }

}
