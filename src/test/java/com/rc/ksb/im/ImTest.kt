/*
 * Robolectric tests of the chat screens: IM traffic is injected through JMessageClient (reset,
 * receiveMessage, clickNotification) and the screens' reactions are read back from their views and
 * from JMessageClient's conversations. imReady must run before any message is injected, since its
 * reset clears the conversations earlier tests left behind. main() adds a stub backend and a login
 * in front of it, then brings MainActivity to resumed. Lists are read through rows and texts,
 * which force a layout pass so the RecyclerView has bound children to inspect.
 */
package com.rc.ksb.im

import android.Manifest
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jiguang.dy.Protocol
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.android.api.content.ImageContent
import cn.jpush.im.android.api.content.MessageContent
import cn.jpush.im.android.api.content.TextContent
import cn.jpush.im.android.api.content.VoiceContent
import cn.jpush.im.android.api.enums.ContentType
import cn.jpush.im.android.api.enums.MessageStatus
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.rc.common.app.App
import com.rc.ksb.MainActivity
import com.rc.ksb.R
import com.rc.ksb.TestSupport.PHONE
import com.rc.ksb.TestSupport.backend
import com.rc.ksb.TestSupport.logIn
import com.rc.ksb.TestSupport.routerForThisApp
import com.rc.ksb.TestSupport.settle
import com.rc.ksb.TestSupport.waitUntil
import com.rc.ksb.ui.im.ChatActivity
import com.rc.ksb.ui.im.MessageActivity
import com.rc.stubserver.BackendServer
import com.rc.stubserver.Feedback
import com.rc.ksb.ui.im.widget.RecordButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ImTest {
    /**
     * IM user name of the shop's account; the chat test expects shop 1's imName to open this same
     * conversation.
     */
    private val store = "ksb_store_1"
    /**
     * Assigned only by main(), so tests that call imReady alone must not touch it.
     */
    private lateinit var server: BackendServer

    /** App.onCreate sets up IM on a thread: wait for it, then clear what earlier tests left in JMessage. */
    private fun imReady() {
        // Polls until the IM setup thread has stored the application context; settle then lets its
        // remaining work finish before the reset below wipes JMessage state.
        waitUntil { Protocol.mContext === App.app }
        settle()
        JMessageClient.reset()
        // Registers the display name that tv_name is expected to show for this account.
        JMessageClient.putUser(store, "良品客服", null)
    }

    /** Logged in and MainActivity started: it logs in to IM in onResume. */
    private fun main(): MainActivity {
        server = backend()
        logIn(server)
        imReady()
        // setup() runs create, start and resume, so MainActivity's IM login happens within this
        // call.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /**
     * nextStartedActivity removes the intent it returns, so successive calls step through the
     * started screens in the order they were started.
     */
    private fun started(from: Activity): Intent = shadowOf(from).nextStartedActivity

    private fun rows(list: RecyclerView): List<View> {
        // A fixed 1080 by 20000 pixel measure followed by layout makes the list bind as many rows
        // as fit in that height; the short lists in these tests fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Rows without the view are skipped, so text rows alone appear here: in the chat test four
     * rows give two texts.
     */
    private fun texts(list: RecyclerView, id: Int) = rows(list).mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }

    @Test
    fun messageCentreOpensAndDeletesConversationsAndShowsSystemMessages() {
        val main = main()
        // the shop answers this user's feedback and another user's: only the first joins this user's system messages
        val other = server.db.newUser("13900000009")
        // Feedback 1 belongs to another user and feedback 2 to the logged-in user, so only answer
        // 2 should reach this user's system messages.
        server.db.feedback += listOf(Feedback(1, other.id, "发货慢"), Feedback(2, server.db.users.values.first { it.mobile == PHONE }.id, "希望多些水果"))
        server.answerFeedback(1, "已加急")
        server.answerFeedback(2, "已为您上架更多水果")
        // One incoming message creates the conversation with an unread count of 1, which the badge
        // should show.
        JMessageClient.receiveMessage(store, TextContent("您好，在吗"))
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        // Tab index 1 and then tab index 3 each offer an entry to the same MessageActivity.
        nav.findViewById<View>(nav.menu.getItem(1).itemId).performClick(); settle()
        main.findViewById<View>(R.id.iv_chat).performClick()
        assertEquals(MessageActivity::class.java.name, started(main).component!!.className)
        nav.findViewById<View>(nav.menu.getItem(3).itemId).performClick(); settle()
        main.findViewById<View>(R.id.iv_02).performClick()
        // This consumes the iv_02 intent, because the iv_chat intent was already taken at the
        // assertion above.
        val centreScreen = Robolectric.buildActivity(MessageActivity::class.java, started(main)).setup()
        val centre = centreScreen.get()
        val list = centre.findViewById<RecyclerView>(R.id.recyclerView)
        // Conversations load asynchronously, so the test waits for the row, then expects the text
        // shown inside brackets.
        waitUntil { texts(list, R.id.tv_name) == listOf("良品客服") }
        assertEquals(listOf("[您好，在吗]"), texts(list, R.id.tv_content))
        assertEquals(listOf("1"), texts(list, R.id.tv_num))

        // Opening the conversation starts ChatActivity with the account extra and clears the
        // unread badge on the row.
        rows(list)[0].findViewById<View>(R.id.content).performClick()
        val chat = started(main)
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(store, chat.getStringExtra("account"))
        assertEquals(View.GONE, rows(list)[0].findViewById<View>(R.id.tv_num).visibility)

        rows(list)[0].findViewById<View>(R.id.tv_delete).performClick()
        // Deleting must remove the conversation from JMessage as well as from the list.
        waitUntil { JMessageClient.getConversationList().isEmpty() && texts(list, R.id.tv_name).isEmpty() }

        // tv_02 switches to the system message tab, whose fragment is found by its tag.
        centre.findViewById<View>(R.id.tv_02).performClick()
        settle()
        val system = centre.supportFragmentManager.findFragmentByTag("SystemMessageFragment")!!.requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { texts(system, R.id.tv_content).isNotEmpty() }
        // Expected list: the database's stored messages followed by this user's answer only; the
        // other user's answer must not appear.
        assertEquals(server.db.strings("messages") + "已为您上架更多水果", texts(system, R.id.tv_content))

        // turned: the two restored tabs are taken back, none added beside them
        centreScreen.recreate()
        settle()
        // Exactly two fragments after recreation means the restored ones were reused.
        assertEquals(2, centreScreen.get().supportFragmentManager.fragments.size)
    }

    @Test
    fun chatFromShopSendsTextImageAndVoiceAndShowsTheReply() {
        main()
        // as a shop's chat entry opens it (ShopActivity tv_chat)
        val chat = open(ChatActivity::class.java, Intent(App.app, ChatActivity::class.java)
            .putExtra("account", server.db.shops.getValue(1).imName).putExtra("shopId", 1))
        assertEquals("良品客服", chat.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.tv_go_shop).visibility)
        val list = chat.findViewById<RecyclerView>(R.id.recyclerView)
        val conversation = JMessageClient.getSingleConversation(store, null)

        // text: the send button shows only while there is text
        val input = chat.findViewById<TextView>(R.id.et_content)
        val send = chat.findViewById<View>(R.id.btn_send)
        assertEquals(View.GONE, send.visibility)
        input.text = "有货吗"
        assertEquals(View.VISIBLE, send.visibility)
        send.performClick()
        assertEquals("", input.text.toString())
        assertEquals(View.GONE, send.visibility)
        // Sending is asynchronous, so the test waits for the send_success status before reading
        // the content.
        waitUntil { conversation.latestMessage.status == MessageStatus.send_success }
        assertEquals("有货吗", (conversation.latestMessage.content as TextContent).text)

        // image: picked in PictureSelector, its compressed copy sent
        chat.findViewById<View>(R.id.rlPhoto).performClick()
        val picked = File(chat.cacheDir, "pick.jpg").apply { writeBytes(ByteArray(64)) }
        // path and compressPath differ so that the assertion proves the compressed copy is the one
        // sent.
        val media = LocalMedia().apply { path = "content://media/1"; compressPath = picked.path; isCompressed = true }
        shadowOf(chat).receiveResult(started(chat), Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(media)))
        assertEquals(picked.path, (conversation.latestMessage.content as ImageContent).localThumbnailPath)

        // voice: switch to hold-to-talk (it asks for the microphone), hold the button two seconds, release
        chat.findViewById<View>(R.id.ivAudio).performClick()
        shadowOf(chat).lastRequestedPermission.let {
            assertEquals(2000, it.requestCode)
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE), it.requestedPermissions.toList())
        }
        val record = chat.findViewById<RecordButton>(R.id.btnAudio)
        // Pressing at event time 0 starts recording; lifting at event time 2000, after two seconds
        // of looper time, gives a duration of 2 seconds.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // the recorder's output file (the shadow MediaRecorder writes none)
        val recorded = RecordButton::class.java.getDeclaredField("file").apply { isAccessible = true }.get(record) as File
        recorded.writeBytes(ByteArray(64))
        shadowOf(chat.mainLooper).idleFor(Duration.ofSeconds(2))
        record.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals(2, (conversation.latestMessage.content as VoiceContent).duration)

        // the peer answers
        JMessageClient.receiveMessage(store, TextContent("有的，今天发货"))
        waitUntil { texts(list, R.id.chat_item_content_text) == listOf("有货吗", "有的，今天发货") }
        assertEquals(listOf("2\""), texts(list, R.id.tvDuration))
        // Four rows in order: text, image, voice, reply; the voice row is therefore index 2.
        assertEquals(4, rows(list).size)
        // another shop's message is not this chat's; one of a content type the app does not know is an empty row
        JMessageClient.receiveMessage("ksb_store_2", TextContent("另一家店"))
        JMessageClient.receiveMessage(store, object : MessageContent() { override fun getContentType(): ContentType? = null })
        // Only the unknown-type message adds a row, giving 5, and the text list stays unchanged.
        waitUntil { rows(list).size == 5 }
        assertEquals(listOf("有货吗", "有的，今天发货"), texts(list, R.id.chat_item_content_text))

        // a tap plays the voice message to its end
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chat, Uri.fromFile(recorded)), ShadowMediaPlayer.MediaInfo(2000, 0))
        val voiceRow = rows(list)[2]
        voiceRow.performClick()
        val icon = voiceRow.findViewById<ImageView>(R.id.ivAudio)
        assertTrue((icon.drawable as AnimationDrawable).isRunning)
        shadowOf(chat.mainLooper).idleFor(Duration.ofSeconds(3))
        assertTrue(icon.drawable !is AnimationDrawable)
    }

    @Test
    fun openingAChatShowsTheNewestAndPullingLoadsOlderHistoryAbove() {
        imReady()
        // 30 incoming messages, "1" oldest and "30" newest.
        for (i in 1..30) JMessageClient.receiveMessage(store, TextContent("$i"))
        settle()
        val chat = open(ChatActivity::class.java, Intent(App.app, ChatActivity::class.java).putExtra("account", store))
        val list = chat.findViewById<RecyclerView>(R.id.recyclerView)
        // The first load shows the newest 25, "6" to "30", in order.
        assertEquals((6..30).map { "$it" }, texts(list, R.id.chat_item_content_text))
        chat.onRefresh()
        // The refresh puts "1" to "5" above the rows already shown.
        assertEquals((1..30).map { "$it" }, texts(list, R.id.chat_item_content_text))
    }

    @Test
    fun tappingAnImNotificationOpensThatChat() {
        imReady()
        // routerForThisApp must come before the notification click, which opens the chat through
        // it.
        routerForThisApp()
        val message = JMessageClient.receiveMessage(store, TextContent("您的订单已发货"))
        JMessageClient.clickNotification(message)
        settle()
        val intent = shadowOf(App.app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        // one chat screen, switched by onNewIntent, whatever the number of taps
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, App.app.packageManager.getActivityInfo(intent.component!!, 0).launchMode)
        // The click has already cleared the unread count, before any chat screen is built.
        assertEquals(0, JMessageClient.getSingleConversation(store, null).unReadMsgCnt)
        val chat = open(ChatActivity::class.java, intent)
        assertEquals("良品客服", chat.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals(listOf("您的订单已发货"), texts(chat.findViewById(R.id.recyclerView), R.id.chat_item_content_text))
    }
}
