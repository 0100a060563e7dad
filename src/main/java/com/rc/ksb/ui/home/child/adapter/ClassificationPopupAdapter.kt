package com.rc.ksb.ui.home.child.adapter

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.ClassBean

class ClassificationPopupAdapter :
    BaseQuickAdapter<ClassBean, BaseViewHolder>(R.layout.recycler_item_classification_text_more,
        null) {

    override fun convert(helper: BaseViewHolder, item: ClassBean) {
        helper.setText(R.id.tv_text, item.name)
        // The selected class is in the main colour, the others in the layout's text colour, also
        // on a recycled row.
        if (item.selected) {
            helper.setTextColor(R.id.tv_text,
                ContextCompat.getColor(context, R.color.main_color))
        } else {
            helper.setTextColor(R.id.tv_text, Color.parseColor("#333333"))
        }
    }
}
