/*
 * Binds favourite-goods rows from CollectGoodsBean. Each row's checkbox shows and updates
 * item.checked through CollectGoodsCheckListener and is hidden outside edit mode. Items flagged
 * is_lowerShelf show the fl_enable overlay, and their row taps do nothing. Taps on other rows open
 * GoodsDetailActivity with the item id.
 */
package com.rc.ksb.ui.user.adapter

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.CollectGoodsBean
import com.rc.ksb.ui.goods.GoodsDetailActivity
import com.bumptech.glide.Glide

class CollectGoodsAdapter : BaseQuickAdapter<CollectGoodsBean, BaseViewHolder>(R.layout.recycler_item_collect_goods){
    private var editMode = false

    override fun convert(helper: BaseViewHolder, item: CollectGoodsBean) {
        helper.setGone(R.id.checkbox, !editMode)
        // Restoring from the data keeps recycled views from showing another row's selection.
        helper.getView<CheckBox>(R.id.checkbox).isChecked = item.checked
        helper.getView<CheckBox>(R.id.checkbox).setOnClickListener(CollectGoodsCheckListener(item))
        // fl_enable is visible only when is_lowerShelf is true.
        helper.setGone(R.id.fl_enable, !item.is_lowerShelf)

        Glide.with(context)
                .load(item.head_image)
                .error(R.drawable.ic_vector_drawable_image_error)
                .placeholder(R.drawable.ic_vector_drawable_loading)
                .centerCrop().into(helper.getView<ImageView>(R.id.iv_image))
        helper.setText(R.id.tv_name, item.title)
                .setText(R.id.tv_shop, item.store.store_name)
                .setText(R.id.tv_price, item.price)
        helper.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Rows flagged is_lowerShelf ignore taps, so those goods cannot be opened.
                if (!item.is_lowerShelf){
                    context.startActivity(Intent(context, GoodsDetailActivity::class.java).apply {
                        putExtra("goodId", item.id)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                }
            }

        })
    }

    fun setEditMode(editMode: Boolean) {
        // No refresh happens here, so the change shows only on rows bound later, and the list
        // needs a notify call to update visible rows.
        this.editMode = editMode
    }

}
