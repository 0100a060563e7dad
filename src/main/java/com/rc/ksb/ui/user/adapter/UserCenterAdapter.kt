/*
 * Binds user-center menu rows from UserCenterItem, setting an icon from resId, the label and an
 * optional sub-text.
 */
package com.rc.ksb.ui.user.adapter

import android.text.TextUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.UserCenterItem

class UserCenterAdapter : BaseQuickAdapter<UserCenterItem, BaseViewHolder>(R.layout.recycler_item_user_center) {
    override fun convert(helper: BaseViewHolder, item: UserCenterItem) {
        helper.setImageResource(R.id.iv_image, item.resId)
                .setText(R.id.tv_text, item.text)

        // TextUtils.isEmpty treats null and "" alike. Both are written as "" so a recycled row
        // does not keep an earlier row's sub-text.
        if (!TextUtils.isEmpty(item.subText)){
            helper.setText(R.id.tv_subText, item.subText)
        }else{
            helper.setText(R.id.tv_subText, "")
        }
    }
}
