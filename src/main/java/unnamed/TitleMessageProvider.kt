/*
 * Shows any item's toString as a plain text row for view type 0 in a multi-type list.
 */
package unnamed

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R

class TitleMessageProvider : BaseItemProvider<Any>() {

    override fun convert(helper: BaseViewHolder, data: Any) {
        helper.setText(R.id.tv_text, data.toString())
    }

    override val itemViewType: Int
        get() = 0

    override val layoutId: Int
        get() = R.layout.recycler_item_title_msg_list
}
