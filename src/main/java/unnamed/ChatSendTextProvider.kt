/*
 * Fills a chat row in a multi-type list with a text message's text, the sender's nickname and
 * avatar, and progress and failure markers chosen by the message status.
 */
package unnamed

import android.widget.ImageView
import cn.jpush.im.android.api.content.TextContent
import cn.jpush.im.android.api.enums.MessageStatus
import cn.jpush.im.android.api.model.Message
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R

class ChatSendTextProvider : BaseItemProvider<Message>() {

    override fun convert(helper: BaseViewHolder, data: Message) {
        // The cast throws ClassCastException for non-text content, so only text messages may reach
        // this provider.
        val textContent = data.content as TextContent
        helper.setText(R.id.chat_item_content_text, textContent.text)
            .setText(R.id.tv_name, data.fromUser.nickname)
        Glide.with(context).load(data.fromUser.avatar)
            .error(R.drawable.ic_user_default_image).centerCrop().into(helper.getView<ImageView>(R.id.chat_item_header))
        // setGone(id, true) hides a view: while sending only the spinner shows, on failure only
        // the fail marker shows, and for any other status neither shows.
        when (data.status) {
            MessageStatus.send_going -> {
                helper.setGone(R.id.chat_item_progress, false)
                helper.setGone(R.id.chat_item_fail, true)
            }
            MessageStatus.send_fail -> {
                helper.setGone(R.id.chat_item_progress, true)
                helper.setGone(R.id.chat_item_fail, false)
            }
            else -> {
                helper.setGone(R.id.chat_item_progress, true)
                helper.setGone(R.id.chat_item_fail, true)
            }
        }
    }

    override val itemViewType: Int
        get() = 1

    override val layoutId: Int
        get() = R.layout.recycler_item_chat_send_text
}
