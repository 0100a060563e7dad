/*
 * Shows refund history as a vertical timeline. The row at adapter position 0 gets the current-step
 * icon and every other row gets the earlier-step icon. The connecting line is hidden only on the
 * last entry of data.
 */
package com.rc.ksb.ui.order.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.RefundItem

    /**
     * 退款记录adapter
     */
class RefundAdapter : BaseQuickAdapter<RefundItem, BaseViewHolder>(R.layout.recycler_item_refund) {

    override fun convert(helper: BaseViewHolder, item: RefundItem) {
        if (helper.adapterPosition == 0) {
            helper.setImageResource(R.id.iv_01, R.drawable.ic_logistics_info_current)
        } else {
            helper.setImageResource(R.id.iv_01, R.drawable.ic_logistics_info_start)
        }
        // indexOf compares with equals and returns the first match, so a record equal to an
        // earlier one gets that earlier index.
        val index = data.indexOf(item)
        if (index == data.size - 1) {
            helper.setGone(R.id.line, true)
        } else {
            helper.setGone(R.id.line, false)
        }
        helper.setText(R.id.tv_time, item.time)
            .setText(R.id.tv_content, item.content)
            .setText(R.id.tv_state, item.state)
    }
}
