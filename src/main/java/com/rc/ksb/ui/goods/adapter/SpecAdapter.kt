/*
 * Renders each spec group as a title above a FlowLayout of chips, one chip per value name. Each
 * row gets a listener bound to that group's Spec object, so a chip tap updates selection on the
 * shared model and is broadcast over EventBus.
 */
package com.rc.ksb.ui.goods.adapter

import android.annotation.SuppressLint
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.common.widget.FlowLayout
import com.rc.ksb.R
import com.rc.ksb.bean.GoodsDetail

class SpecAdapter : BaseQuickAdapter<GoodsDetail.Spec, BaseViewHolder>(R.layout.recycler_item_goods_spec) {
    /**
     * The color state list is read from a resource under drawable, which the lint ResourceType
     * check would otherwise flag.
     */
    @SuppressLint("ResourceType")
    override fun convert(helper: BaseViewHolder, item: GoodsDetail.Spec) {
        helper.setText(R.id.tv_name, item.name)
        val flowLayout = helper.getView<FlowLayout>(R.id.flowLayout)
        flowLayout.isSelect = true
        val textColor = ContextCompat.getColorStateList(context, R.drawable.selector_spec_flow_text_color)
        val specs = ArrayList<String>()
        val specItems = item.spec_values
        // A null or empty value list yields a FlowLayout with no chips rather than a crash.
        if (!specItems.isNullOrEmpty()) {
            specItems.forEach { specItem ->
                specs.add(specItem.name)
            }
        }
        flowLayout.setData(
            specs, textColor,
            R.drawable.shape_spec_flow_item_bg, 12F
        )
        // The listener is replaced on every bind, so a recycled row routes taps to the Spec it
        // currently shows.
        flowLayout.setOnItemClickListener(SpecItemClickListener(item))
    }
}
