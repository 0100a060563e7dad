package unnamed

import android.view.ViewGroup
import android.widget.Space
import cn.jpush.im.android.api.model.Message
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * Renders a message of any other content type, or none (item view type 0), as an empty row, so the
 * chat list still binds.
 */
class ChatPlainProvider : BaseItemProvider<Message>() {

    override val itemViewType: Int
        get() = 0

    // No layout: the row is an empty Space.
    override val layoutId: Int
        get() = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder = BaseViewHolder(Space(parent.context))

    override fun convert(helper: BaseViewHolder, data: Message) {
    }
}
