/*
 * Binds a voice message row in a chat list, showing its duration with a trailing quote mark, a
 * still speaker icon, the sender's nickname and avatar, and progress or failure marks chosen by
 * the send status. Tapping a row toggles playback through the shared playingImage field, which
 * holds the icon now animating. A tap while it is set stops AudioPlayer and resets that icon.
 * Otherwise the voice file is downloaded while the icon animates, then played, and the icon is
 * reset and the player released when playback completes.
 */
package unnamed

import android.graphics.drawable.AnimationDrawable
import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import cn.jpush.im.android.api.callback.DownloadCompletionCallback
import cn.jpush.im.android.api.content.VoiceContent
import cn.jpush.im.android.api.enums.MessageStatus
import cn.jpush.im.android.api.model.Message
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import java.io.File

open class ChatVoiceProvider : BaseItemProvider<Message>() {

    /**
     * Keys this provider's rows within a multi-type adapter, so no other provider in that adapter
     * may use 9.
     */
    override val itemViewType: Int
        get() = 9

    override val layoutId: Int
        get() = R.layout.recycler_item_chat_send_audio

    override fun convert(helper: BaseViewHolder, data: Message) {
        val voiceContent = data.content as VoiceContent
        helper.setText(R.id.tvDuration, voiceContent.duration.toString() + "\"")
        helper.setImageResource(R.id.ivAudio, R.drawable.audio_animation_list_right_3)
        helper.setText(R.id.tv_name, data.fromUser.nickname)
        Glide.with(context).load(data.fromUser.avatar).error(R.drawable.ic_user_default_image).centerCrop().into(helper.getView<ImageView>(R.id.chat_item_header))
        // Only send_going shows the spinner and only send_fail shows the failure mark; any other
        // status, or a null one, falls through to hide both.
        val status = data.status
        if (status != null) {
            when (status) {
                MessageStatus.send_going -> {
                    helper.setGone(R.id.chat_item_progress, false)
                    helper.setGone(R.id.chat_item_fail, true)
                    // Returning here skips the hide-both defaults at the end of the method.
                    return
                }
                MessageStatus.send_fail -> {
                    helper.setGone(R.id.chat_item_progress, true)
                    helper.setGone(R.id.chat_item_fail, false)
                    return
                }
                else -> {
                }
            }
        }
        helper.setGone(R.id.chat_item_progress, true)
        helper.setGone(R.id.chat_item_fail, true)
    }

    /**
     * Holds the icon of the row now playing, or null when nothing plays. It is shared by every row
     * this provider binds, so at most one voice message animates at a time.
     */
    var playingImage: ImageView? = null
    override fun onClick(helper: BaseViewHolder, view: View, data: Message, position: Int) {
        super.onClick(helper, view, data, position)
        val voiceContent = data.content as VoiceContent
        // A tap while anything plays only stops it, whichever row was tapped; the tapped message
        // is not started.
        if (playingImage != null) {
            playingImage?.setImageResource(R.drawable.audio_animation_list_right_3)
            playingImage = null
            AudioPlayer.instance.stop()
        } else {
            playingImage = helper.getView<ImageView>(R.id.ivAudio)

            // The animation-list resource makes the view's drawable an AnimationDrawable, which
            // the next line casts and starts.
            playingImage?.setImageResource(R.drawable.audio_animation_right_list)
            val drawable = playingImage?.drawable as AnimationDrawable
            drawable.start()

            // The callback comes later, so the icon keeps animating while the file is fetched.
            voiceContent.downloadVoiceFile(data, object : DownloadCompletionCallback() {
                override fun onComplete(responseCode: Int, responseMessage: String?, file: File?) {
                    // A failed download plays nothing and resets the icon.
                    if (file == null) {
                        playingImage?.setImageResource(R.drawable.audio_animation_list_right_3)
                        playingImage = null
                        return
                    }
                    // On completion the icon and field are reset and the player is released, so
                    // the next tap starts from a clean state.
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
