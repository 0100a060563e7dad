/*
 * Binds one incoming image row in the chat list. The message content is cast to ImageContent, the
 * sender's nickname fills the name view, and Glide loads both the sender's avatar and the image's
 * local thumbnail, each with its own error drawable.
 */
package unnamed

import android.widget.ImageView
import cn.jpush.im.android.api.content.ImageContent
import cn.jpush.im.android.api.model.Message
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R

/**
 * Renders an incoming image message (item view type 4): its thumbnail, sender name and avatar.
 */
class ChatReceiveImageProvider : BaseItemProvider<Message>() {

    override val itemViewType: Int
        get() = 4

    override val layoutId: Int
        get() = R.layout.recycler_item_chat_receive_image

    /**
     * The adapter must route only image messages here, because content of any other type makes the
     * cast below throw ClassCastException.
     */
    override fun convert(helper: BaseViewHolder, data: Message) {
        val content = data.content as ImageContent
        helper.setText(R.id.tv_name, data.fromUser.nickname)
        Glide.with(context).load(data.fromUser.avatar)
            .error(R.drawable.ic_user_default_image).centerCrop()
            .into(helper.getView<ImageView>(R.id.chat_item_header))
        // The thumbnail comes from a local file path, not a remote URL; if that load fails, the
        // failure drawable shows.
        Glide.with(context).load(content.localThumbnailPath).centerCrop()
            .error(R.drawable.default_img_failed)
            .into(helper.getView<ImageView>(R.id.bivPic))
    }
}
