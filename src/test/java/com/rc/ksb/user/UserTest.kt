/*
 * Drives the app's mine tab and the screens it opens under Robolectric: most tests log in against
 * the backend, seed rows in server.db, click views, then check widgets, started intents and what
 * the backend stored. The helpers chain: mineTab starts MainActivity and taps the fourth bottom
 * item, open waits for the profile name, runs a click and builds the activity from the intent that
 * click started, and started asserts that intent's class. popup and confirm find dialogs attached
 * to the content frame, while toast and waitUntil poll until asynchronous network work lands.
 * reset must run before every test because IM and image-loader state outlive a single test.
 */
package com.rc.ksb.user

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.android.api.model.Conversation
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.PicturePreviewActivity
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.entity.LocalMedia
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.app.App
import com.rc.ksb.MainActivity
import com.rc.ksb.R
import com.rc.ksb.TestSupport
import com.rc.ksb.TestSupport.backend
import com.rc.ksb.TestSupport.failedPageIsAskedAgain
import com.rc.ksb.TestSupport.logIn
import com.rc.ksb.TestSupport.rowWith
import com.rc.ksb.TestSupport.settle
import com.rc.ksb.TestSupport.waitUntil
import com.rc.ksb.TestSupport.withText
import com.rc.ksb.bean.HistoryRecord
import com.rc.ksb.ui.account.AccountActivity
import com.rc.ksb.ui.account.AccountSafeActivity
import com.rc.ksb.ui.address.AddressListActivity
import com.rc.ksb.ui.goods.CouponGoodsActivity
import com.rc.ksb.ui.order.OrderStateActivity
import com.rc.ksb.ui.setting.AgreementActivity
import com.rc.ksb.ui.setting.FeedbackActivity
import com.rc.ksb.ui.setting.SettingActivity
import com.rc.ksb.ui.setting.widget.ShareView
import com.rc.ksb.ui.shop.ShopActivity
import com.rc.ksb.ui.user.UserInfoActivity
import com.rc.ksb.ui.user.collect.CollectGoodsActivity
import com.rc.ksb.ui.user.collect.CollectShopActivity
import com.rc.ksb.ui.user.coupon.CouponActivity
import com.rc.ksb.ui.user.history.BrowseRecordActivity
import com.rc.ksb.ui.user.widget.ChooseGenderView
import com.rc.ksb.ui.user.widget.EditNicknameView
import com.rc.ksb.ui.web.WebActivity
import com.rc.stubserver.Address
import com.rc.stubserver.BackendServer
import com.rc.stubserver.Fav
import com.rc.stubserver.Foot
import com.rc.stubserver.Order
import com.rc.stubserver.UserCoupon
import com.rc.stubserver.now
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.UserManager
import unnamed.UserManager2
import java.io.File

/**
 * Runs on the Robolectric runner so views, toasts and shadows of started activities work on the
 * JVM.
 */
@RunWith(RobolectricTestRunner::class)
class UserTest {
    /**
     * Set anew in reset; tests seed it through db and read back what the app wrote, and its
     * gateway map ties a path prefix to a status code.
     */
    private lateinit var server: BackendServer

    @Before
    fun reset() {
        // Taken before each test, so every test starts from the server backend() hands out rather
        // than one left by an earlier test.
        server = backend()
        // Static IM state survives between Robolectric tests. Reset drops conversations, cached
        // profiles, the IM login and every event receiver except the application, so the logout
        // check sees only conversations this test created.
        JMessageClient.reset()
        // Tearing it down makes the next image load build a fresh loader instance.
        Glide.tearDown() // its disk cache would stay in an earlier test's cache dir
    }

    /** MainActivity on its mine tab: the activity and the tab's view. */
    private fun mineTab(): Pair<MainActivity, View> {
        // setup() runs create, start and resume, so the views and navigation host exist before the
        // tab is tapped.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        // Item index 3 is the mine tab; clicking the item view goes through the same listener a
        // user's tap would.
        nav.findViewById<View>(nav.menu.getItem(3).itemId).performClick()
        // The destination fragment is committed asynchronously, so pending work is let run before
        // the host is queried.
        settle()
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The primary navigation fragment is the destination now shown; requireView throws if the
        // switch left it without a view.
        return main to host.childFragmentManager.primaryNavigationFragment!!.requireView()
    }

    /** The screen [click] on the logged-in mine tab opens, built from the intent it started. */
    private inline fun <reified A : Activity> open(click: (View) -> Unit): A {
        val (main, view) = mineTab()
        // 用户0001 appears only once the logged-in profile has loaded; a click before that would act
        // on the logged-out screen, which sends taps to the login screen instead.
        waitUntil { view.findViewById<TextView>(R.id.tv_name).text == "用户0001" }
        click(view)
        // The intent the click started is checked to target A and then fed to a new controller, so
        // the screen receives exactly the extras the app passed.
        return Robolectric.buildActivity(A::class.java, started(main, A::class.java)).setup().get()
    }

    /**
     * Clicks the row of the tab's menu list whose text matches entry.
     */
    private inline fun <reified A : Activity> open(entry: String): A =
        open { it.findViewById<RecyclerView>(R.id.recyclerView).rowWith(entry).performClick() }

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so each start can be
     * asserted only once.
     */
    private fun started(from: Activity, type: Class<*>): Intent =
        shadowOf(from).nextStartedActivity.also { assertEquals(type.name, it.component!!.className) }

    private fun content(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)

    /**
     * Dialogs here are views appended to the content frame; the last child of the type is the one
     * shown most recently. With none present, last() throws, which the share test turns into a
     * result through runCatching.
     */
    private fun <T : View> popup(a: Activity, type: Class<T>): T = content(a).let { c ->
        (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance(type).last()
    }

    /**
     * Clicks the view under the content frame whose text is 确定, the confirm button of the open
     * dialog.
     */
    private fun confirm(a: Activity) = content(a).withText("确定")!!.performClick()

    /**
     * Polls, since several toasts appear only after a request to the server returns.
     */
    private fun toast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Ticks the checkbox inside the row showing text.
     */
    private fun RecyclerView.tick(text: String) = rowWith(text).findViewById<CheckBox>(R.id.checkbox).performClick()

    /**
     * Seeds one goods favourite, two footprints, one coupon and one order, then checks the
     * profile, badges and counts the tab renders, and where three of its entries lead.
     */
    @Test
    fun mineTabShowsProfileBadgesAndCountsAndOpensItsEntries() {
        val user = logIn(server)
        val db = server.db
        db.favs += Fav(user.id, "goods", 1)
        db.foots += listOf(1, 2).map { Foot(db.next(), user.id, db.goods.getValue(it)) }
        db.userCoupons += UserCoupon(db.coupons.getValue(2), user.id)
        db.orders[1] = Order(1, user.id, db.shops.getValue(1), "sn1", "alipay", Address(1, user.id, emptyMap(), true), 89.0, 0.0, null)
        val (main, view) = mineTab()
        waitUntil { view.findViewById<TextView>(R.id.tv_name).text == "用户0001" }
        // The seeded order shows as 1 on the first badge, while the second badge is hidden.
        assertEquals("1", view.findViewById<TextView>(R.id.tv_dot_01).text)
        assertEquals(View.GONE, view.findViewById<View>(R.id.tv_dot_02).visibility)
        val menu = view.findViewById<RecyclerView>(R.id.recyclerView)
        // Each count follows the seeded rows: one coupon, no store favourites, one goods
        // favourite, two footprints.
        mapOf("优惠券" to "1张", "店铺收藏" to "暂无收藏", "商品收藏" to "1个商品", "浏览足迹" to "2个足迹")
            .forEach { (entry, count) -> assertNotNull(entry, menu.rowWith(entry).withText(count)) }

        view.findViewById<View>(R.id.tv_order_01).performClick()
        // The first order entry passes index 1 to the order screen.
        assertEquals(1, started(main, OrderStateActivity::class.java).getIntExtra("index", -1))
        menu.rowWith("收货地址").performClick()
        started(main, AddressListActivity::class.java)
        view.findViewById<View>(R.id.iv_image).performClick()
        started(main, UserInfoActivity::class.java)
    }

    @Test
    fun mineTabLoggedOutAsksToLogIn() {
        TestSupport.routerForThisApp()
        // No login, so the tab shows the logged-out name and any entry asks for login.
        val view = mineTab().second
        assertEquals("请登录", view.findViewById<TextView>(R.id.tv_name).text)
        view.findViewById<RecyclerView>(R.id.recyclerView).rowWith("优惠券").performClick()
        // Read from the application's shadow, because the login screen is started through the
        // application rather than the activity.
        assertEquals(AccountActivity::class.java.name, shadowOf(App.app).nextStartedActivity.component!!.className)
    }

    @Test
    fun userInfoUploadsThePickedAvatarAndSavesNicknameAndGender() {
        val user = logIn(server)
        val info = open<UserInfoActivity> { it.findViewById<View>(R.id.iv_image).performClick() }
        assertEquals("用户0001", info.findViewById<TextView>(R.id.tv_name).text)

        // the gallery hands its pick back as PictureSelector does
        info.findViewById<View>(R.id.ll_image).performClick()
        // The picker is started for a result, so it comes from the for-result queue and its own
        // intent is reused to send the answer back.
        val pick = shadowOf(info).nextStartedActivityForResult
        assertEquals(PictureSelectorActivity::class.java.name, pick.intent.component!!.className)
        // what the picker opens itself: its preview, and its file provider for the camera
        assertNotNull(info.packageManager.resolveActivity(Intent(info, PicturePreviewActivity::class.java), 0))
        assertNotNull(info.packageManager.resolveContentProvider(info.packageName + ".luckProvider", 0))
        // A small file with fixed bytes lets the upload be compared byte for byte with what the
        // server stored.
        val photo = File(info.cacheDir, "me.jpg").apply { writeBytes(byteArrayOf(-1, -40, 1, 2, 3)) }
        // Only compressPath is set on the picked media, and the bytes stored on the server must
        // match that file.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK,
            PictureSelector.putIntentResult(arrayListOf(LocalMedia().apply { compressPath = photo.path })))
        // The server-side avatar changes only after the upload and profile save, so polling it
        // orders the checks below after those requests.
        waitUntil { user.avatar.startsWith(server.baseUrl + "/upload/avatar") }
        assertArrayEquals(photo.readBytes(), server.db.uploads.values.single())
        // The locally cached avatar under key avatar must equal the server's value.
        assertEquals(user.avatar, UserManager.getInstance().getString("avatar"))

        info.findViewById<View>(R.id.ll_nickname).performClick()
        val edit = popup(info, EditNicknameView::class.java)
        // The editor opens filled with the current nickname before it is replaced.
        edit.findViewById<EditText>(R.id.et_input).apply { assertEquals("用户0001", text.toString()) }.setText("小明")
        edit.findViewById<View>(R.id.btn_save).performClick()
        // The label updates at once, while the server record is polled because the save is
        // asynchronous.
        assertEquals("小明", info.findViewById<TextView>(R.id.tv_name).text)
        waitUntil { user.nickname == "小明" }

        info.findViewById<View>(R.id.ll_gender).performClick()
        val gender = popup(info, ChooseGenderView::class.java)
        gender.withText("女")!!.performClick()
        gender.findViewById<View>(R.id.tv_submit).performClick()
        assertEquals("女", info.findViewById<TextView>(R.id.tv_gender).text)
        // Choosing 女 is stored on the server as sex 2.
        waitUntil { user.sex == 2 }
    }

    @Test
    fun nicknameEditorOpensWithoutACachedNickname() {
        logIn(server)
        // Built directly, skipping the mine tab, so no nickname was loaded into the screen; the
        // editor must still open, with an empty input.
        val info = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        info.findViewById<View>(R.id.ll_nickname).performClick()
        assertEquals("", popup(info, EditNicknameView::class.java).findViewById<EditText>(R.id.et_input).text.toString())
    }

    @Test
    fun collectedGoodsAreListedAndTheTickedOnesDeleted() {
        val user = logIn(server)
        server.db.favs += listOf(Fav(user.id, "goods", 1), Fav(user.id, "goods", 5))
        val a = open<CollectGoodsActivity>("商品收藏")
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Both favourites must load before rows are inspected.
        waitUntil { a.adapter.data.size == 2 }
        assertNotNull(list.rowWith("明前西湖龙井 特级").withText("山泉茶饮专营店"))

        // Delete with nothing ticked only toasts; tapping edit then shows fl_layout so rows can be
        // ticked.
        a.findViewById<View>(R.id.btn_delete).performClick()
        assertEquals("您还没有选择要删除的商品", ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.tv_edit).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.fl_layout).visibility)
        list.tick("每日坚果礼盒 30袋装")
        a.findViewById<View>(R.id.btn_delete).performClick()
        confirm(a)
        toast("删除成功")
        waitUntil { a.adapter.data.map { it.title } == listOf("明前西湖龙井 特级") }
        // Only the favourite for goods 5 remains, so the ticked row was goods 1 and the deletion
        // reached the server.
        assertEquals(listOf(5), server.db.favs.map { it.targetId })
    }

    @Test
    fun collectedShopsAreListedDeletedAndOpened() {
        val user = logIn(server)
        server.db.favs += listOf(Fav(user.id, "store", 1), Fav(user.id, "store", 2))
        val a = open<CollectShopActivity>("店铺收藏")
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { a.adapter.data.size == 2 }
        // A shop row shows its category next to its name.
        assertNotNull(list.rowWith("良品坚果旗舰店").withText("休闲零食"))

        a.findViewById<View>(R.id.btn_delete).performClick()
        assertEquals("您还没有选择要取消关注的店铺", ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.tv_edit).performClick()
        list.tick("山泉茶饮专营店")
        a.findViewById<View>(R.id.btn_delete).performClick()
        confirm(a)
        toast("删除成功")
        waitUntil { a.adapter.data.map { it.store_name } == listOf("良品坚果旗舰店") }
        // Store 2's favourite is gone and store 1's is kept.
        assertEquals(listOf(1), server.db.favs.map { it.targetId })

        list.rowWith("良品坚果旗舰店").performClick()
        // Tapping a shop row passes its id as shopId, here store 1.
        assertEquals(1, started(a, ShopActivity::class.java).getIntExtra("shopId", -1))
    }

    @Test
    fun browseHistoryListsAPageDeletesTheTickedAndLoadsMore() {
        val user = logIn(server)
        val db = server.db
        // one time for all twelve, so that newest first keeps their order even across a second's turn
        val seen = now()
        // Twelve footprints for goods 1 to 12, more than the first page of ten can hold.
        db.foots += (1..12).map { Foot(db.next(), user.id, db.goods.getValue(it)).apply { time = seen } }
        val a = open<BrowseRecordActivity>("浏览足迹")
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter as BaseQuickAdapter<*, *>
        // Only Info rows carry goods; the list also holds HistoryRecord rows, like the first one
        // checked below.
        fun titles() = adapter.data.filterIsInstance<HistoryRecord.Info>().map { it.sg!!.title }
        waitUntil { titles().size == 10 }
        assertTrue(adapter.data[0] is HistoryRecord)
        // nothing is off the shelf: no row shows the 已下架 layer
        val layers = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<View>(R.id.fl_enable) }
        // isNotEmpty keeps all() from passing on a list with no rows.
        assertTrue(layers.isNotEmpty() && layers.all { it.visibility == View.GONE })

        a.findViewById<View>(R.id.btn_delete).performClick()
        assertEquals("您还没有选择要删除的记录", ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.tv_edit).performClick()
        // the first screen of rows, as laid out on the phone
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.withText("每日坚果礼盒 30袋装") != null }
            .findViewById<CheckBox>(R.id.checkbox).performClick()
        a.findViewById<View>(R.id.btn_delete).performClick()
        confirm(a)
        toast("删除成功")
        // After the delete, page one is listed again and refills to ten from the eleven left.
        waitUntil { titles().size == 10 && "每日坚果礼盒 30袋装" !in titles() }
        // Twelve seeded minus the one deleted.
        assertEquals(11, db.foots.size)

        // the next page, asked again after a failure
        adapter.failedPageIsAskedAgain(server, "/user/footprintList")
        // With ten on page one, page two holds only the eleventh remaining record.
        waitUntil { titles().size == 11 }
        assertEquals("红心火龙果 4个", titles().last())
        list.rowWith("红心火龙果 4个")
        waitUntil { adapter.loadMoreModule.loadMoreStatus == LoadMoreStatus.End }   // page 3 is empty: no answer left in flight

        // deleting a row of the second page lists page 1 again, without it
        list.rowWith("红心火龙果 4个").findViewById<CheckBox>(R.id.checkbox).performClick()
        a.findViewById<View>(R.id.btn_delete).performClick()
        confirm(a)
        // Ten footprints are left, so the reloaded first page holds all of them.
        waitUntil { db.foots.size == 10 }
        waitUntil { titles().size == 10 && "红心火龙果 4个" !in titles() }
    }

    @Test
    fun myCouponsShowValueStoreAndStateAndOpenTheirGoods() {
        val user = logIn(server)
        val db = server.db
        // Setting orderId marks that coupon used; the three rows then show one usable, one used
        // and one expired.
        db.userCoupons += listOf(UserCoupon(db.coupons.getValue(6), user.id),
            UserCoupon(db.coupons.getValue(3), user.id).apply { orderId = 9 }, UserCoupon(db.coupons.getValue(2), user.id))
        val a = open<CouponActivity>("优惠券")
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { (list.adapter as BaseQuickAdapter<*, *>).data.size == 3 }
        val platform = list.rowWith("平台优惠券")
        // Price, spending threshold and action text of the usable platform coupon.
        assertEquals(listOf("￥20.0", "满199.0可用", "使用"), listOf(R.id.tv_price, R.id.tv_01, R.id.tv_use).map { platform.findViewById<TextView>(it).text.toString() })
        assertNotNull(platform.withText("有效：2024-01-01-2099-12-31"))
        assertNotNull(list.rowWith("良品坚果旗舰店").withText("已使用"))
        assertNotNull(list.rowWith("山泉茶饮专营店").withText("已失效"))

        platform.findViewById<View>(R.id.tv_use).performClick()
        val goods = started(a, CouponGoodsActivity::class.java)
        assertEquals(2, goods.getIntExtra("couponId", -1))
        // The title passed on is built from that coupon's threshold and amount.
        assertEquals("优惠券（满199.0减20.0）", goods.getStringExtra("title"))
    }

    @Test
    fun settingsOpenSafetyAndAgreementDialServiceAndLogOut() {
        logIn(server)
        // A conversation left in the IM client lets the logout check prove the conversations were
        // deleted.
        Conversation.createSingleConversation("ksb_store_1")
        val s = open<SettingActivity>("设置")
        assertEquals("用户0001", s.findViewById<TextView>(R.id.tv_name).text)
        assertEquals("版本v1.0.0", s.findViewById<TextView>(R.id.tv_version).text)
        s.findViewById<View>(R.id.ll_safe).performClick()
        started(s, AccountSafeActivity::class.java)

        s.findViewById<View>(R.id.ll_agreement).performClick()
        val agreementScreen = Robolectric.buildActivity(AgreementActivity::class.java, started(s, AgreementActivity::class.java)).setup()
        val agreement = agreementScreen.get()
        agreement.findViewById<View>(R.id.tv_02).performClick()
        // The web screen is started asynchronously, so the test waits for the start before
        // consuming it.
        waitUntil { shadowOf(agreement).peekNextStartedActivity() != null }
        assertTrue(started(agreement, WebActivity::class.java).getStringExtra("content")!!.contains("隐私协议"))
        // back from it and turned: the agreement does not open again
        agreementScreen.recreate()
        settle()
        // The earlier start was already consumed, so anything queued now would come from the
        // recreated screen.
        assertNull(shadowOf(App.app).peekNextStartedActivity())

        s.findViewById<View>(R.id.ll_customer).performClick()
        // The service entry asks first; only confirming starts the dialer.
        confirm(s)
        shadowOf(s).nextStartedActivity.let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals(Uri.parse("tel:13000000000"), it.data)
        }

        s.findViewById<View>(R.id.btn_logout).performClick()
        started(s, AccountActivity::class.java)
        // Logging out clears the login and deletes the IM conversation created above.
        assertFalse(UserManager2.isLoggedIn())
        assertTrue(JMessageClient.getConversationList().isEmpty())
    }

    @Test
    fun feedbackIsSentAndEmptyFeedbackRefused() {
        val user = logIn(server)
        val s = open<SettingActivity>("设置")
        s.findViewById<View>(R.id.ll_feedback).performClick()
        val f = Robolectric.buildActivity(FeedbackActivity::class.java, started(s, FeedbackActivity::class.java)).setup().get()
        val input = f.findViewById<EditText>(R.id.et_input)
        f.findViewById<View>(R.id.btn_submit).performClick()
        // An empty submission sets an error on the field; after pending work runs, the server must
        // hold no feedback.
        assertEquals("请您填写意见", input.error)
        settle()
        assertTrue(server.db.feedback.isEmpty())

        input.setText("希望多些水果")
        f.findViewById<View>(R.id.btn_submit).performClick()
        toast("感谢您的宝贵意见")
        // A successful send clears the input.
        assertEquals("", input.text.toString())
        assertEquals(listOf(user.id to "希望多些水果"), server.db.feedback.map { it.userId to it.content })
    }

    @Test
    fun shareShowsTheCodePictureAndHandsItToTheChosenApp() {
        logIn(server)
        val s = open<SettingActivity>("设置")
        // a picture that cannot be fetched ends the loading popup too
        server.gateway["/img/"] = 502
        s.findViewById<View>(R.id.ll_share).performClick()
        // Done when no loading popup remains; popup throws on absence, which runCatching turns
        // into a failure.
        waitUntil { runCatching { popup(s, LoadingPopupView::class.java) }.isFailure }
        // With the error status gone, the picture loads and the share popup can open.
        server.gateway.clear()
        s.findViewById<View>(R.id.ll_share).performClick()
        waitUntil { runCatching { popup(s, ShareView::class.java) }.isSuccess }
        val share = popup(s, ShareView::class.java)
        share.findViewById<View>(R.id.tv_02).performClick()
        // tv_02 targets an app that is not installed here, so it only toasts.
        assertEquals("您还未安装QQ", ShadowToast.getTextOfLatestToast())

        // Installing a package under this name makes the tv_01 target available; its share intent
        // then carries the picture as a content URI from the app's file provider.
        shadowOf(s.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().also { it.packageName = packageName }
        })
        share.findViewById<View>(R.id.tv_01).performClick()
        val sent = shadowOf(s).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals(ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), sent.component)
        assertEquals("com.rc.ksb.fileProvider", sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)

        // tv_04 copies a link to the clipboard and confirms with a toast.
        share.findViewById<View>(R.id.tv_04).performClick()
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())
        val clipboard = s.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("www.baidu.com", clipboard.primaryClip!!.getItemAt(0).text)
    }
}
