/*
 * Shows a one-to-one chat with the account passed in the launching intent, using the JMessage
 * client for history and delivery. onCreate reads account and shopId, registers for SDK events and
 * creates the conversation, then initView loads the newest page. onNewIntent repeats this for
 * another account on the same instance. History is paged by messageOffset: each pull-to-refresh
 * fetches the next 25 older messages and puts them at the top. Text, image and voice messages are
 * sent the same way and shown at once, while onEvent adds incoming messages for the current
 * account.
 */
package com.rc.ksb.ui.im

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.android.api.event.MessageEvent
import cn.jpush.im.android.api.model.Conversation
import cn.jpush.im.android.api.model.UserInfo
import cn.jpush.im.api.BasicCallback

import com.alibaba.android.arouter.facade.annotation.Route
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.rc.common.base.BaseActivity
import com.rc.ksb.R
import com.rc.ksb.ui.im.adapter.ChatAdapter
import com.rc.ksb.ui.im.widget.RecordButton
import com.rc.ksb.ui.shop.ShopActivity

import java.io.File

import kotlinx.android.synthetic.main.activity_chat.*

import unnamed.ChatUiHelper
import unnamed.Logger
import unnamed.PhotoPicker

/**
 * Callers pass an "account" string extra, which must be non-empty, and may pass a "shopId" int
 * extra.
 */
@Route(path = "/im/chat")
class ChatActivity : BaseActivity(), View.OnClickListener,
    SwipeRefreshLayout.OnRefreshListener {
    private lateinit var adapter: ChatAdapter
    /**
     * Counts the messages already loaded, starting from the newest, so it is the start index of
     * the next older page. Example: after the first page it is 25, so the first refresh asks for
     * messages 25 to 49 and then sets it to 50.
     */
    private var messageOffset: Int = 0
    private var account: String = ""
    /**
     * -1 means no shop was passed, and onCreate and onNewIntent then hide tv_go_shop.
     */
    private var shopId: Int = -1

    /**
     * Every send and history load goes through a safe call on this, so each one is skipped while
     * it is null.
     */
    private var conversation: Conversation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.extras?.let {
            account = it.getString("account", "")
            shopId = it.getInt("shopId", -1)
        }
        if (account.isEmpty()) {
            showToast("创建会话失败，请您重试！")
            finish()
        }
        // Registering makes the SDK deliver message events to onEvent, and onDestroy unregisters
        // so the closed activity stops getting them.
        JMessageClient.registerEventReceiver(this, 100)
        conversation = Conversation.createSingleConversation(account)
        setContentView(R.layout.activity_chat)
        adapter = ChatAdapter()
        if (shopId == -1) tv_go_shop.visibility = View.GONE else tv_go_shop.visibility =
            View.VISIBLE
        conversation?.let {
            // The title shows the chat partner's nickname, and the cast expects a single
            // conversation's target to be a UserInfo.
            tv_name.text = (it.targetInfo as UserInfo).nickname
        }
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        JMessageClient.unRegisterEventReceiver(this)
    }

    /**
     * The SDK calls this for each MessageEvent after the registration in onCreate. The adapter and
     * list are only changed inside runOnUiThread.
     */
    fun onEvent(e: MessageEvent?) {
        if (e != null) {
            Logger.log("收到新的消息")
            runOnUiThread {
                val message = e.message
                // Only this conversation's messages join its list.
                if (message.targetID != account) return@runOnUiThread

                adapter.addData(message)
                adapter.notifyDataSetChanged()
                // The newest message is the last item, so scrolling to size - 1 keeps it in view.
                // Every send path does the same.
                recyclerView.scrollToPosition(adapter.data.size - 1)
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            account = it.getStringExtra("account")
            shopId = it.getIntExtra("shopId", -1)
            if (shopId == -1) tv_go_shop.visibility = View.GONE else tv_go_shop.visibility =
                View.VISIBLE

            conversation = Conversation.createSingleConversation(account)
            conversation?.let { c ->
                tv_name.text = (c.targetInfo as UserInfo).nickname
                // Switching to another account resets paging. The newest 25 messages are loaded,
                // oldest first, and the offset points past them.
                messageOffset = 0
                val messageList =
                    c.getMessagesFromNewest(0, 25).asReversed()
                messageOffset = 25
                adapter.setNewData(messageList)
                adapter.notifyDataSetChanged()
                recyclerView.scrollToPosition(adapter.data.size - 1)
            }

        }
    }

    /**
     * Pulling down loads the next older page. For example, with messageOffset 25 it fetches the 25
     * messages before the ones shown, reverses them to oldest first and inserts them at index 0,
     * above the current list. The offset grows by 25 even when fewer or no messages come back.
     */
    override fun onRefresh() {
        // The spinner is stopped at once because the fetch below returns its list directly.
        swipeRefreshLayout.isRefreshing = false
        val messageList =
            conversation?.getMessagesFromNewest(messageOffset, 25)?.reversed()
        Logger.log(messageList?.size.toString())

        messageOffset += 25

        if (!messageList.isNullOrEmpty()) {
            adapter.addData(0, messageList)
        }
    }

    private fun initView() {
        iv_back.setOnClickListener {
            finish()
        }
        tv_go_shop.setOnClickListener {
            val intent = Intent(this , ShopActivity::class.java)
            intent.putExtra("shopId", shopId)
            startActivity(intent)
            // Finishing here means going back from the shop does not return to this chat.
            finish()
        }

        swipeRefreshLayout.setOnRefreshListener(this)

        btn_send.setOnClickListener(this)

        rlPhoto.setOnClickListener(this)
        recyclerView.layoutManager =
            LinearLayoutManager(this)

        recyclerView.adapter = adapter


        initChatUi()

        // Same first-page load as onNewIntent: the newest 25 messages, then the offset is 25.
        conversation?.let {
            messageOffset = 0
            val messageList = it.getMessagesFromNewest(0, 25).asReversed()
            messageOffset = 25
            adapter.setNewData(messageList)
            recyclerView.scrollToPosition(adapter.data.size - 1)
        }
    }


    /**
     * Sending follows one pattern: the message is sent and added to the list at once, so it shows
     * while in flight. The completion callback then redraws the whole list so the row can show the
     * finished send.
     */
    private fun sendVoiceMessage(path: String, duration: Int) {
        val message = conversation?.createSendVoiceMessage(File(path), duration)
        message?.let { msg ->
            JMessageClient.sendMessage(msg)
            adapter.addData(msg)
            msg.setOnSendCompleteCallback(object : BasicCallback() {
                override fun gotResult(responseCode: Int, responseMessage: String?) {
                    adapter.notifyDataSetChanged()
                }
            })
            recyclerView.scrollToPosition(adapter.data.size - 1)
        }

    }


    private fun sendImageMessage(localMedia: LocalMedia?) {
        // Uses the compressed file the picker made, not the media.path that onActivityResult logs.
        val message = conversation?.createSendImageMessage(File(localMedia?.compressPath))
        message?.let { msg ->
            JMessageClient.sendMessage(msg)
            adapter.addData(msg)
            msg.setOnSendCompleteCallback(object : BasicCallback() {
                override fun gotResult(responseCode: Int, responseMessage: String?) {
                    adapter.notifyDataSetChanged()
                }
            })
            recyclerView.scrollToPosition(adapter.data.size - 1)
        }
    }

    /**
     * Cancelled results and other request codes are ignored. Each picked image becomes its own
     * message, sent in the order it was selected.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (resultCode) {
            RESULT_OK -> {
                when (requestCode) {
                    // request code used when picking photos in onClick
                    0 -> {
                        val selectList = PictureSelector.obtainMultipleResult(data)
                        for (media in selectList) {
                            Log.d(
                                ChatActivity::class.java.simpleName,
                                "获取图片路径成功:" + media.path
                            )
                            sendImageMessage(media)
                        }

                    }
                }
            }
        }
    }

    /**
     * The text is read before onClick clears the edit box right after this call.
     */
    private fun sendTextMessage(text: String) {
        val message = conversation?.createSendTextMessage(text)
        message?.let { msg ->
            JMessageClient.sendMessage(msg)
            adapter.addData(msg)
            msg.setOnSendCompleteCallback(object : BasicCallback() {
                override fun gotResult(responseCode: Int, responseMessage: String?) {
                    adapter.notifyDataSetChanged()
                }
            })
            recyclerView.scrollToPosition(adapter.data.size - 1)
        }
    }

    private fun initChatUi() {
        val chatUiHelper = ChatUiHelper.with(this)

        chatUiHelper.bindContentLayout(llContent)
        chatUiHelper.bindSendButton(btn_send)

        chatUiHelper.bindEditText(et_content)
        chatUiHelper.bindBottomLayout(bottom_layout)

        chatUiHelper.initHelper()

        chatUiHelper.bindEmotionLayout(rlEmotion)
        chatUiHelper.bindAddLayout(llAdd)
        chatUiHelper.bindAddButton(ivAdd)
        chatUiHelper.bindEmotionButton(ivEmo)
        chatUiHelper.bindAudioButton(btnAudio)
        chatUiHelper.bindAudioIcon(ivAudio)


        // When the list's bottom edge moves up, as when the keyboard or a panel opens, the last
        // message is scrolled back into view. post waits until the new layout is done, and the
        // itemCount check avoids scrolling to position -1 on an empty list.
        recyclerView.addOnLayoutChangeListener { _: View?, _: Int, _: Int, _: Int, bottom: Int, _: Int, _: Int, _: Int, oldBottom: Int ->
            if (bottom < oldBottom) {
                recyclerView.post {
                    if (adapter.itemCount > 0) {
                        recyclerView.smoothScrollToPosition(adapter.itemCount - 1)
                    }
                }
            }
        }
        // A touch on the list closes the bottom panel and keyboard, drops focus and resets the
        // emoji icon. Returning false lets the RecyclerView still handle the touch, so scrolling
        // works.
        recyclerView.setOnTouchListener { v: View?, event: MotionEvent? ->
            chatUiHelper.hideBottomLayout(false)
            chatUiHelper.hideSoftInput()
            et_content.clearFocus()
            ivEmo.setImageResource(R.drawable.ic_emoji)
            false
        }
        btnAudio.setOnFinishedRecordListener(object : RecordButton.OnFinishedRecordListener {
            override fun onFinishedRecord(
                audioPath: String,
                recordTime: Int
            ) {
                Log.d(
                    javaClass.simpleName,
                    "录音结束回调"
                )
                //发送语音
                val file = File(audioPath)
                // Only a recording whose file exists is sent.
                if (file.exists()) {
                    sendVoiceMessage(audioPath, recordTime)
                }
            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.rlPhoto -> PhotoPicker.selectPhotos(this, 0)
            R.id.btn_send -> {
                sendTextMessage(et_content.text.toString())
                et_content.text.clear()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This only logs the outcome. Success needs request code 2000 and the first two results
        // both granted; anything else, including an empty result, logs failure.
        if (requestCode == 2000
            && grantResults.isNotEmpty()
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED)
        ) {
            Log.e(ChatActivity::class.java.simpleName, "权限申请成功")
        } else {
            Log.e(ChatActivity::class.java.simpleName, "权限申请失败")
        }
    }
}
