/*
 * Renders a selectable category list. The selected row gets accent-coloured text, a visible
 * indicator and a white background, and every other row gets dark grey text on a transparent
 * background. Both branches set every property because rows are recycled and would otherwise keep
 * another item's styling.
 */
package com.rc.ksb.ui.search.adapter

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.ClassificationItem

class SearchAdapter : BaseQuickAdapter<ClassificationItem, BaseViewHolder>(
    R.layout.recycler_item_classification,
    null
) {

    override fun convert(helper: BaseViewHolder, item: ClassificationItem) {
        if (item.isSelected) {
            helper.setText(R.id.tv_text, item.text)
                .setTextColor(R.id.tv_text, ContextCompat.getColor(context, R.color.colorAccent))
            helper.setVisible(R.id.indicator, true)
            helper.itemView.setBackgroundResource(R.color.white)
        } else {
            helper.setText(R.id.tv_text, item.text)
                .setTextColor(R.id.tv_text, Color.parseColor("#333333"))
            helper.setVisible(R.id.indicator, false)
            helper.itemView.setBackgroundResource(android.R.color.transparent)
        }
    }
}
