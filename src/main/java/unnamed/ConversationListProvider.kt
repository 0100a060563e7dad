/*
 * Binds conversation rows as view type 1 of a multi-type list adapter. Each row shows the peer's
 * avatar, nickname, a latest-message summary, its time and the unread count. A delete button
 * removes the conversation through AsyncTaskRunner and then drops the row. Tapping the row clears
 * the unread count and opens ChatActivity for that peer.
 */
package unnamed

import android.content.Intent
import android.view.View
import android.widget.ImageView
import cn.jiguang.dy.Protocol
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.android.api.content.ImageContent
import cn.jpush.im.android.api.content.TextContent
import cn.jpush.im.android.api.content.VoiceContent
import cn.jpush.im.android.api.model.Conversation
import cn.jpush.im.android.api.model.UserInfo
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bumptech.glide.Glide
import com.rc.ksb.R
import com.rc.ksb.ui.im.ChatActivity

class ConversationListProvider : BaseItemProvider<Any>() {
    override val itemViewType: Int
        get() = 1
    override val layoutId: Int
        get() = R.layout.recycler_item_msg_list

    override fun convert(helper: BaseViewHolder, data: Any) {
        // Items that are not Conversation objects are skipped, so the row keeps whatever it showed
        // before.
        if (data !is Conversation) return
        val conversation = data
        // Assumes every conversation here targets a single user; the same cast is repeated in the
        // click handler.
        val target = conversation.targetInfo as UserInfo
        Glide.with(Protocol.mContext).load(target!!.avatar).error(R.drawable.ic_shop_default_image).centerCrop()
            .into(helper.getView<ImageView>(R.id.iv_image))
        val message = conversation.latestMessage
        if (message != null) {
            val content = message.content
            // Text is shown in brackets and images and voice get fixed labels. Any other content
            // type leaves tv_content untouched.
            if (content is TextContent) {
                helper.setText(R.id.tv_content, "[" + content.text + "]")
            } else if (content is ImageContent) {
                helper.setText(R.id.tv_content, "[图片]")
            } else if (content is VoiceContent) {
                helper.setText(R.id.tv_content, "[语音]")
            }
        }
        helper.setText(R.id.tv_name, target.nickname)
        val latestMessage = conversation.latestMessage
        // The time is set only when a latest message exists.
        if (latestMessage != null) helper.setText(R.id.tv_time, TimeFormatter.format(latestMessage.createTime).toString())
        helper.setText(R.id.tv_num, conversation.unReadMsgCnt.toString())
        // The count text is always set, but the badge is visible only for counts above zero.
        if (conversation.unReadMsgCnt > 0) {
            helper.setGone(R.id.tv_num, false)
        } else {
            helper.setGone(R.id.tv_num, true)
        }
        helper.getView<View>(R.id.tv_delete).setOnClickListener(DeleteClickListener(this, target, data))
        helper.getView<View>(R.id.content).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The count is reset before the adapter refresh, so the redrawn row hides the
                // badge.
                conversation.resetUnreadCount()
                if (getAdapter() != null) {
                    getAdapter()!!.notifyDataSetChanged()
                }
                val intent = Intent(Protocol.mContext, ChatActivity::class.java)
                // The new-task flag lets startActivity work when Protocol.mContext is not an
                // Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val account = (conversation.targetInfo as UserInfo).userName
                intent.putExtra("account", account)
                Protocol.mContext.startActivity(intent)
            }
        })
    }

    /**
     * Holds the provider, peer and list item so the task can reach the adapter and the row after
     * the delete.
     */
    private class DeleteClickListener constructor(
        private val provider: ConversationListProvider,
        private val target: UserInfo,
        private val item: Any
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            // A new task is created on every click.
            AsyncTaskRunner.execute(DeleteConversationTask(this))
        }

        private class DeleteConversationTask constructor(private val listener: DeleteClickListener) :
            AsyncTaskRunner.Task<Boolean>() {
            override fun onSuccess(result: Boolean) {
                onDeleted(result)
            }

            override fun doInBackground(): Boolean {
                // Deletes by the peer's userName, and the Boolean result goes to onSuccess.
                return JMessageClient.deleteSingleConversation(listener.target.userName)
            }

            private fun onDeleted(isSuccess: Boolean) {
                // A false result leaves the row in the list.
                if (isSuccess) {
                    val adapter = listener.provider.getAdapter()
                    if (adapter != null) {
                        adapter.remove(listener.item)
                    }
                }
            }
        }
    }
}
