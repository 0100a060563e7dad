package unnamed

import android.graphics.drawable.AnimationDrawable
import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import cn.jpush.im.android.api.callback.DownloadCompletionCallback
import cn.jpush.im.android.api.content.VoiceContent
import cn.jpush.im.android.api.model.Message
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import java.io.File

/**
 * Renders an incoming voice message (item view type 10); a tap plays it, or stops what plays.
 */
class ChatReceiveVoiceProvider : BaseItemProvider<Message>() {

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

    /**
     * The row whose voice is playing, if any.
     */
    var playingImage: ImageView? = null

    override fun onClick(helper: BaseViewHolder, view: View, data: Message, position: Int) {
        super.onClick(helper, view, data, position)
        val voiceContent = data.content as VoiceContent
        if (playingImage != null) {
            playingImage?.setImageResource(R.drawable.audio_animation_list_right_3)
            playingImage = null
            AudioPlayer.instance.stop()
        } else {
            playingImage = helper.getView<ImageView>(R.id.ivAudio)
            playingImage?.setImageResource(R.drawable.audio_animation_right_list)
            (playingImage?.drawable as AnimationDrawable).start()
            voiceContent.downloadVoiceFile(data, object : DownloadCompletionCallback() {
                override fun onComplete(i: Int, s: String?, file: File?) {
                    AudioPlayer.instance.play(context, file?.path, MediaPlayer.OnCompletionListener {
                        playingImage?.setImageResource(R.drawable.audio_animation_list_right_3)
                        playingImage = null
                        AudioPlayer.instance.release()
                    })
                }
            })
        }
    }
}
