/*
 * Writes a clicked checkbox's state back into its CollectGoodsBean, so selection is stored on the
 * data and not on the recycled view.
 */
package com.rc.ksb.ui.user.adapter

import android.view.View
import android.widget.CheckBox
import com.rc.ksb.bean.CollectGoodsBean

class CollectGoodsCheckListener(item: CollectGoodsBean) : View.OnClickListener {
    private val item = item
    override fun onClick(v: View?) {
        val checkbox = v as CheckBox
        item.checked = checkbox.isChecked
    }

}
