package com.rc.ksb.ui.home.child.adapter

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
        // Text colour is changed only for the selected class; other items keep whatever colour the
        // view already has.
        if (item.selected) {
            helper.setTextColor(R.id.tv_text,
                ContextCompat.getColor(context, R.color.main_color))
        }
    }
}
