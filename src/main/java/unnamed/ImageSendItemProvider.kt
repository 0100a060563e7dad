/*
 * Binds an outgoing image message as view type 3. It shows the sender's name and avatar and the
 * local thumbnail, then sets the progress and failure indicators from the message status.
 */
package unnamed

import android.widget.ImageView
import cn.jpush.im.android.api.content.ImageContent
import cn.jpush.im.android.api.enums.MessageStatus
import cn.jpush.im.android.api.model.Message
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bumptech.glide.Glide
import com.rc.ksb.R

class ImageSendItemProvider : BaseItemProvider<Message>() {
    override val itemViewType: Int
        get() = 3

    override val layoutId: Int
        get() = R.layout.recycler_item_chat_send_image

    override fun convert(helper: BaseViewHolder, data: Message) {
        // Assumes only image messages reach this provider; other content would fail the cast.
        val content = data.content as ImageContent
        // Loads the local thumbnail path rather than a remote image.
        val imgPath = content.localThumbnailPath
        helper.setText(R.id.tv_name, data.fromUser.nickname)
        Glide.with(context)
            .load(data.fromUser.avatar)
            .error(R.drawable.ic_user_default_image).centerCrop()
            .into(helper.getView<ImageView>(R.id.chat_item_header))

        Glide.with(context).load(imgPath).centerCrop()
            .error(R.drawable.default_img_failed)
            .into(helper.getView<ImageView>(R.id.bivPic));
        // going shows progress only, fail shows the failure mark only, and success or any other
        // status hides both.
        when (data.status) {
            MessageStatus.send_going -> {
                helper.setGone(R.id.chat_item_progress, false)
                helper.setGone(R.id.chat_item_fail, true)
            }

            MessageStatus.send_success -> {
                helper.setGone(R.id.chat_item_progress, true)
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
}
