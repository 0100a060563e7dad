/*
 * Mirrors a clicked checkbox's state into the ShopBean it was bound to, so the selection stays
 * with the data.
 */
package com.rc.ksb.ui.user.adapter

import android.view.View
import android.widget.CheckBox
import com.rc.ksb.bean.ShopBean

class CollectShopCheckListener(item: ShopBean) : View.OnClickListener {
    private val item: ShopBean = item
    override fun onClick(v: View?) {
        val checkbox = v as CheckBox
        item.checked = checkbox.isChecked
    }
}
