/*
 * Binds followed-shop rows from ShopBean, showing the store name, class_name as the description
 * and the logo. The checkbox mirrors item.checked and updates it through CollectShopCheckListener,
 * and it is hidden unless edit mode is on. A row tap opens ShopActivity with the shop id under
 * "shopId".
 */
package com.rc.ksb.ui.user.adapter

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.ShopBean
import com.rc.ksb.ui.shop.ShopActivity
import com.bumptech.glide.Glide

class CollectShopAdapter : BaseQuickAdapter<ShopBean, BaseViewHolder>(R.layout.recycler_item_collect_shop){

    private var editMode = false
    override fun convert(helper: BaseViewHolder, item: ShopBean) {
        helper.setGone(R.id.checkbox, !editMode)
                .setText(R.id.tv_name, item.store_name)
                .setText(R.id.tv_desc, item.class_name)

        Glide.with(context)
                .load(item.logo)
                .error(R.drawable.ic_vector_drawable_image_error)
                .placeholder(R.drawable.ic_vector_drawable_loading)
                .centerCrop().into(helper.getView<ImageView>(R.id.iv_image))
        // Restoring from the data each bind keeps recycled views consistent with the item's
        // selection.
        helper.getView<CheckBox>(R.id.checkbox).isChecked = item.checked
        helper.getView<CheckBox>(R.id.checkbox).setOnClickListener(CollectShopCheckListener(item))

        // The row tap does not check editMode, so it opens the shop in either mode.
        helper.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                context.startActivity(Intent(context, ShopActivity::class.java).apply {
                    putExtra("shopId", item.id)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            }

        })
    }

    fun setEditMode(edit: Boolean){
        // Only rows bound after this call see the new value, so visible rows need a notify call to
        // update.
        this.editMode = edit
    }
}
