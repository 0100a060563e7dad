/*
 * Copies a clicked checkbox's new state into the HistoryRecord.Info it was bound to.
 */
package com.rc.ksb.ui.user.adapter

import android.view.View
import android.widget.CheckBox
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.rc.ksb.bean.HistoryRecord

class BrowseRecordCheckListener(item: MultiItemEntity) : View.OnClickListener {
    private val item = item
    override fun onClick(v: View?) {
        // The clicked view must be a CheckBox and the item a HistoryRecord.Info, otherwise the
        // casts throw.
        val checkbox = v as CheckBox
        (item as HistoryRecord.Info).checked = checkbox.isChecked
    }

}
