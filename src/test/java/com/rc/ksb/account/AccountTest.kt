/*
 * Robolectric tests of the account flows: SMS login and its checks, registering, WeChat login with
 * and without a bound phone, changing the phone, cancelling the account, the agreement page and an
 * expired session. setUp returns the backend to its seed data and clears EventBus and the IM
 * client, which outlive a test. Screens are driven through helpers: tap lets the @SingleClick
 * window pass before clicking, next consumes and checks the next started activity,
 * enterPhoneAndCode runs the SMS code round trip, and weChatAnswers plays the answer the WeChat
 * client would send. Sessions are checked by the token cached in CacheManager and by the backend's
 * token table.
 */
package com.rc.ksb.account

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cn.jiguang.dy.Protocol
import cn.jpush.im.android.api.JMessageClient
import androidx.navigation.findNavController
import com.rc.common.app.App
import com.rc.ksb.MainActivity
import com.rc.ksb.R
import com.rc.ksb.TestSupport
import com.rc.ksb.TestSupport.PHONE
import com.rc.ksb.TestSupport.backend
import com.rc.ksb.TestSupport.logIn
import com.rc.ksb.TestSupport.settle
import com.rc.ksb.TestSupport.waitUntil
import com.rc.ksb.ui.account.AccountActivity
import com.rc.ksb.ui.account.AccountSafeActivity
import com.rc.ksb.ui.account.BindActivity
import com.rc.ksb.ui.account.CancelAccountActivity
import com.rc.ksb.ui.web.WebActivity
import com.rc.ksb.wxapi.WXEntryActivity
import com.rc.stubserver.BackendServer
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.CacheManager
import unnamed.UserManager
import unnamed.UserManager2
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = backend()
        // EventBus and the IM outlive a test; the push registration id (an EventBus String) arrives before any screen
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        JMessageClient.reset()
        // Once the push SDK holds this test's application context its start-up has run; the settle
        // that follows delivers the registration id post before any screen subscribes.
        waitUntil { Protocol.mContext === App.app.applicationContext }
        settle()
    }

    /** @SingleClick drops a second tap of the same method within 1.5 s: let that time pass first. */
    private fun tap(v: View) {
        // idleFor moves the looper's virtual clock forward, so the 1.5 s wait costs no real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        v.performClick()
    }

    private fun next(type: Class<*>): Intent {
        // peek waits without consuming; nextStartedActivity then takes the start off the queue, so
        // successive calls check starts one by one in order.
        waitUntil { shadowOf(App.app).peekNextStartedActivity() != null }
        return shadowOf(App.app).nextStartedActivity.also { assertEquals(type.name, it.component!!.className) }
    }

    /**
     * Null when no token is cached, which the tests read as logged out.
     */
    private fun token() = CacheManager.get(App.app.cacheDir).getString("token")

    private fun loginScreen() = Robolectric.buildActivity(AccountActivity::class.java).setup().get()

    /** Phone, the code the debug build fills in, then [submit]. */
    private fun enterPhoneAndCode(screen: android.app.Activity, phone: String, submit: Int) {
        screen.findViewById<EditText>(R.id.et_phone).setText(phone)
        tap(screen.findViewById(R.id.btn_code))
        // Waiting until the field equals the backend's code for this phone confirms the SMS
        // request reached the backend before submitting.
        waitUntil { screen.findViewById<EditText>(R.id.et_code).text.toString() == server.smsCode(phone) }
        tap(screen.findViewById(submit))
    }

    private fun weChatAnswers(code: String) {
        val wx = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        // errCode 0 is a successful SendAuth answer; the code becomes the openId of the backend
        // user it logs in or creates.
        wx.onResp(SendAuth.Resp().apply { errCode = 0; this.code = code })
        assertTrue(wx.isFinishing)
    }

    @Test
    fun logInWithSmsCode() {
        val login = loginScreen()
        login.findViewById<EditText>(R.id.et_phone).setText(PHONE)
        val btnCode = login.findViewById<Button>(R.id.btn_code)
        tap(btnCode)
        waitUntil { login.findViewById<EditText>(R.id.et_code).text.toString() == server.smsCode(PHONE) }
        // The countdown starts at 59 s with the button disabled; after 59 s of virtual time the
        // label and the button come back.
        assertEquals("59S后重新获取", btnCode.text.toString())
        assertFalse(btnCode.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertEquals("获取验证码", btnCode.text.toString())
        assertTrue(btnCode.isEnabled)

        tap(login.findViewById(R.id.btn_login))
        // CLEAR_TASK with NEW_TASK makes the main screen replace the login task rather than stack
        // on it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, next(MainActivity::class.java).flags)
        val user = server.db.users.values.single { it.mobile == PHONE }
        // The cached token maps to this user in the backend's table, and the IM is logged in under
        // the same ksb_user_ name that logIn stores as AccountIm.
        assertEquals(user.id, server.db.tokens[token()])
        assertEquals("ksb_user_${user.id}", JMessageClient.getMyInfo().userName)
    }

    @Test
    fun loginChecksPhoneAndCode() {
        val login = loginScreen()
        val phone = login.findViewById<EditText>(R.id.et_phone)
        phone.setText("1380000")
        // A seven-digit number is flagged on the field as soon as it is typed.
        assertEquals("输入的手机号有误", phone.error.toString())
        tap(login.findViewById(R.id.btn_code))
        assertEquals("请您输入有效的手机号", ShadowToast.getTextOfLatestToast())
        // This second click comes within 1.5 s of the tap, so @SingleClick drops it and no second
        // toast is counted.
        login.findViewById<View>(R.id.btn_code).performClick()
        assertEquals(1, ShadowToast.shownToastCount())

        phone.setText(PHONE)
        tap(login.findViewById(R.id.btn_login))
        // An empty code is refused locally; the wrong code next goes to the backend, whose error
        // is shown and no token is cached.
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast())
        login.findViewById<EditText>(R.id.et_code).setText("000000")
        tap(login.findViewById(R.id.btn_login))
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertNull(token())
    }

    @Test
    fun registerFromLoginScreen() {
        val screen = loginScreen()
        screen.findViewById<View>(R.id.tv_register).performClick()
        settle()
        enterPhoneAndCode(screen, PHONE, R.id.btn_register)
        next(MainActivity::class.java)
        assertEquals(server.db.users.values.single { it.mobile == PHONE }.id, server.db.tokens[token()])

        // Registering the same phone again, now that it has an account, is refused by the backend.
        tap(screen.findViewById(R.id.btn_register))
        waitUntil { ShadowToast.getTextOfLatestToast() == "该手机号已注册，请直接登录" }
    }

    @Test
    fun weChatLoginWithoutMobileGoesToBind() {
        loginScreen().findViewById<View>(R.id.tv_wx).performClick()
        // Robolectric has no WeChat client installed, so the app only toasts; the test then
        // supplies WeChat's answer itself.
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast())

        weChatAnswers("wx-auth-1")
        next(BindActivity::class.java)
        val user = server.db.users.values.single { it.openId == "wx-auth-1" }
        assertNull(user.mobile)
        // A WeChat user without a phone gets a token stored under UserManager's "token" key, not
        // in CacheManager, so isLoggedIn stays false until a phone is bound.
        assertEquals(user.id, server.db.tokens[UserManager.getInstance().getString("token")])
        assertEquals(user.socialiteId, UserManager.getInstance().getInt("socialite_id"))
        assertFalse(UserManager2.isLoggedIn())
    }

    @Test
    fun bindPhoneAfterWeChatLogin() {
        loginScreen()
        weChatAnswers("wx-auth-2")
        // Passing the started intent gives BindActivity the extras the app put in it.
        val bind = Robolectric.buildActivity(BindActivity::class.java, next(BindActivity::class.java)).setup().get()
        enterPhoneAndCode(bind, PHONE, R.id.btn_confirm)
        next(MainActivity::class.java)
        val user = server.db.users.values.single { it.openId == "wx-auth-2" }
        assertEquals(PHONE, user.mobile)
        assertEquals(user.id, server.db.tokens[token()])
        assertEquals("ksb_user_${user.id}", JMessageClient.getMyInfo().userName)

        // with a phone bound, the next WeChat login goes straight to the main screen
        CacheManager.get(App.app.cacheDir).clear()
        weChatAnswers("wx-auth-2")
        next(MainActivity::class.java)
        assertEquals(user.id, server.db.tokens[token()])
    }

    @Test
    fun accountSafetyShowsPhoneAndChangesIt() {
        enterPhoneAndCode(loginScreen(), PHONE, R.id.btn_login)
        next(MainActivity::class.java)
        val user = server.db.users.values.single { it.mobile == PHONE }
        val safe = Robolectric.buildActivity(AccountSafeActivity::class.java).setup().get()
        // The middle four digits are masked: 13800000001 shows as 138****0001.
        assertEquals("138****0001", safe.findViewById<TextView>(R.id.tv_phone).text.toString())

        safe.findViewById<View>(R.id.ll_layout).performClick()
        // Bind opened from account safety carries the change-phone title checked on the next line.
        val bind = Robolectric.buildActivity(BindActivity::class.java, next(BindActivity::class.java)).setup().get()
        assertEquals("更新手机号", bind.findViewById<TextView>(R.id.tv_title).text.toString())
        enterPhoneAndCode(bind, "13900000002", R.id.btn_confirm)
        next(AccountActivity::class.java)
        assertEquals("手机号更新成功！请您重新验证！", ShadowToast.getTextOfLatestToast())
        assertEquals("13900000002", user.mobile)
        // After the phone change the app opens the login screen and the session is gone, so the
        // user must log in with the new number.
        assertFalse(UserManager2.isLoggedIn())
    }

    @Test
    fun cancelAccountWithSmsCode() {
        val user = logIn(server)
        // The ll_logout row opens CancelAccountActivity.
        Robolectric.buildActivity(AccountSafeActivity::class.java).setup().get().findViewById<View>(R.id.ll_logout).performClick()
        val cancel = Robolectric.buildActivity(CancelAccountActivity::class.java, next(CancelAccountActivity::class.java)).setup().get()
        enterPhoneAndCode(cancel, PHONE, R.id.btn_login)
        next(MainActivity::class.java)
        assertEquals("您提交注销成功！！", ShadowToast.getTextOfLatestToast())
        // The backend drops the user and every token pointing at it, and the local session is gone
        // too.
        assertFalse(server.db.users.containsKey(user.id))
        assertFalse(server.db.tokens.containsValue(user.id))
        assertFalse(UserManager2.isLoggedIn())
    }

    @Test
    fun agreementOpensInWebActivityOnceAndATripToRegisterKeepsWeChatLogin() {
        val screen = loginScreen()
        val agree = screen.findViewById<TextView>(R.id.tv_agree)
        // "登录默认同意《用户协议》和《隐私协议》": the user agreement's title starts at 6
        (agree.text as Spanned).getSpans(6, 7, ClickableSpan::class.java).single().onClick(agree)
        val web = Robolectric.buildActivity(WebActivity::class.java, next(WebActivity::class.java)).setup().get()
        assertTrue(web.findViewById<TextView>(R.id.tv_text).text.contains("欢迎使用本商城"))
        // a page it loads takes no plain-http parts into a secure page
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.findViewById<WebView>(R.id.webView).settings.mixedContentMode)

        // to Register and back: the login screen's view is made again
        screen.findViewById<View>(R.id.tv_register).performClick()
        settle()
        screen.onBackPressed()
        settle()
        // Back from Register the login destination is current again and nothing was started; the
        // WeChat answer afterwards still leads to Bind, so the remade view kept WeChat login
        // working.
        assertEquals(R.id.nav_login, screen.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
        assertNull(shadowOf(App.app).peekNextStartedActivity())
        weChatAnswers("wx-auth-3")
        next(BindActivity::class.java)
    }

    @Test
    fun expiredSessionIsClearedAndLoginOpens() {
        // ARouter is rebound to this test's App before anything navigates.
        TestSupport.routerForThisApp()
        // A token the backend does not know, with an IM account stored, stands for a session that
        // has expired.
        CacheManager.get(App.app.cacheDir).put("token", "expired")
        UserManager.getInstance().put("AccountIm", "ksb_user_1")
        val cancel = Robolectric.buildActivity(CancelAccountActivity::class.java).setup().get()
        cancel.findViewById<EditText>(R.id.et_phone).setText(PHONE)
        cancel.findViewById<EditText>(R.id.et_code).setText("123456")
        tap(cancel.findViewById(R.id.btn_login))
        next(AccountActivity::class.java)
        assertEquals("请您重新登录", ShadowToast.getTextOfLatestToast())
        // The expiry answer clears both the cached token and the user's stored IM account before
        // opening login.
        assertNull(token())
        assertNull(UserManager.getInstance().getString("AccountIm"))
    }
}
