/*
 * Enforces single choice within one spec group. On a tap it clears every value, then gives the
 * value whose name matches the tapped text the view's selected state. Finally it posts the changed
 * Spec to EventBus.
 */
package com.rc.ksb.ui.goods.adapter

import android.view.View
import com.rc.common.widget.FlowLayout
import com.rc.ksb.bean.GoodsDetail
import org.greenrobot.eventbus.EventBus

class SpecItemClickListener(private val spec: GoodsDetail.Spec) :
    FlowLayout.OnItemClickListener {
    override fun onItemClick(view: View, text: String) {
        spec.spec_values.forEach { specValue ->
            specValue.isSelect = false
            if (text == specValue.name) {
                // If the tap deselected the view, every value in the group ends up unselected.
                specValue.isSelect = view.isSelected
            }
        }
        EventBus.getDefault().post(spec)
    }
}
