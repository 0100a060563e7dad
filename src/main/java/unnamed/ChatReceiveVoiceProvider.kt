package unnamed

import android.widget.ImageView
import cn.jpush.im.android.api.content.VoiceContent
import cn.jpush.im.android.api.model.Message
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R

/**
 * Renders an incoming voice message (item view type 10); a tap plays it, or stops what plays, as
 * for a sent one.
 */
class ChatReceiveVoiceProvider : ChatVoiceProvider() {

    override val itemViewType: Int
        get() = 10

    override val layoutId: Int
        get() = R.layout.recycler_item_chat_receive_audio

    override fun convert(helper: BaseViewHolder, data: Message) {
        val voiceContent = data.content as VoiceContent
        helper.setText(R.id.tvDuration, voiceContent.duration.toString() + "\"")
        helper.setImageResource(R.id.ivAudio, R.drawable.audio_animation_list_right_3)
        helper.setText(R.id.tv_name, data.fromUser.nickname)
        Glide.with(context).load(data.fromUser.avatar).error(R.drawable.ic_user_default_image).centerCrop()
            .into(helper.getView<ImageView>(R.id.chat_item_header))
    }
}
