/*
 * Binds one incoming text row. The message content, cast to TextContent, supplies the bubble text,
 * and the sender supplies the nickname and the avatar. Glide loads the avatar and falls back to
 * the default user drawable.
 */
package unnamed

import android.widget.ImageView
import cn.jpush.im.android.api.content.TextContent
import cn.jpush.im.android.api.model.Message
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R

/**
 * Renders an incoming text message (item view type 2): text, sender name and avatar on the left.
 */
class ChatReceiveTextProvider : BaseItemProvider<Message>() {

    override val itemViewType: Int
        get() = 2

    override val layoutId: Int
        get() = R.layout.recycler_item_chat_receive_text

    override fun convert(helper: BaseViewHolder, data: Message) {
        // A message of any other content type that reaches this provider throws on this cast.
        val textContent = data.content as TextContent
        helper.setText(R.id.chat_item_content_text, textContent.text)
            .setText(R.id.tv_name, data.fromUser.nickname)
        Glide.with(context).load(data.fromUser.avatar)
            .error(R.drawable.ic_user_default_image).centerCrop().into(helper.getView<ImageView>(R.id.chat_item_header))
    }
}
