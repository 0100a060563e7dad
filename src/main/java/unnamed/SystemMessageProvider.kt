package unnamed

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.SystemMsg

/**
 * Renders a system message (item view type 2 of MsgAdapter) under the title 系统消息.
 */
class SystemMessageProvider : BaseItemProvider<Any>() {

    override val itemViewType: Int
        get() = 2

    override val layoutId: Int
        get() = R.layout.recycler_item_system_msg

    override fun convert(helper: BaseViewHolder, data: Any) {
        if (data !is SystemMsg) return
        helper.setText(R.id.tv_title, "系统消息")
            .setText(R.id.tv_content, data.reply_content)
    }
}
