/*
 * Robolectric tests of MainActivity at start-up, run against the backend replacement that
 * backend() returns to its seed data first. They cover the four bottom tabs and the fragment the
 * nav host shows, the update check that a stored session brings and its download, a gateway page
 * answering in place of the shop, and the push registration id upload. Each test builds the
 * activity with setup() and then idles the main looper through waitUntil or settle, since backend
 * answers come back on worker threads. logIn stores the token that makes the app count as logged
 * in; without it no update view appears.
 */
package com.rc.ksb

import android.content.ComponentName
import android.provider.Settings
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import cn.jpush.android.api.JPushInterface
import com.alibaba.android.arouter.launcher.ARouter
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.rc.common.app.App
import com.rc.ksb.TestSupport.backend
import com.rc.ksb.TestSupport.logIn
import com.rc.ksb.TestSupport.waitUntil
import com.rc.ksb.push.MyPushReceiver
import com.rc.ksb.ui.account.AccountActivity
import com.rc.ksb.ui.home.HomeFragment
import com.rc.ksb.ui.search.SearchFragment
import com.rc.ksb.ui.shoppingcart.ShoppingCartFragment
import com.rc.ksb.ui.user.UserCenterFragment
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The primary navigation fragment is the destination now on screen; the !! fails the test when
     * navigation has set none.
     */
    private fun shownFragment(activity: MainActivity): Fragment {
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment!!
    }

    @Test
    fun startSetsUpPushImAndRouterAndOpensHomeWithFourTabs() {
        backend()
        // The push SDK hands its registration id over asynchronously, so the test waits until it
        // is non-empty before going on.
        waitUntil { JPushInterface.getRegistrationID(App.app).isNotEmpty() }
        // ARouter keeps static state between tests; rebinding it to this App lets "/app/login"
        // resolve, and the route's result is read from the next activity the application started.
        TestSupport.routerForThisApp()
        ARouter.getInstance().build("/app/login").navigation()
        assertEquals(ComponentName(App.app, AccountActivity::class.java),
            shadowOf(App.app).nextStartedActivity.component)

        // setup() takes the activity through create, start and resume and makes it visible, so the
        // first fragment and the first requests are already under way.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(4, nav.menu.size())
        assertTrue(shownFragment(activity) is HomeFragment)
        // the home host pages the hot page plus one page per first category of user/index
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        // Four tabs means the hot page plus three first categories from the seeded index answer;
        // the count only reaches 4 once that answer has been handled on the main looper.
        waitUntil { tabs.tabCount == 4 }
        assertEquals("热门", tabs.getTabAt(0)!!.text)
    }

    @Test
    fun bottomNavigationSwitchesTabs() {
        backend()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        val expected = listOf(SearchFragment::class.java, ShoppingCartFragment::class.java,
            UserCenterFragment::class.java, HomeFragment::class.java)
        // The order 1, 2, 3, 0 visits every tab and ends on home again, so a return to the start
        // destination is checked too; zip pairs each menu index with the fragment class expected
        // there.
        for ((index, type) in listOf(1, 2, 3, 0).zip(expected)) {
            // The item view carries the menu item's id, so this clicks it the way a tap would.
            nav.findViewById<View>(nav.menu.getItem(index).itemId).performClick()
            TestSupport.settle()
            // Destination ids match the menu item ids; the controller's current destination and
            // the fragment actually shown are both checked.
            assertEquals(nav.menu.getItem(index).itemId, activity.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
            assertTrue(type.isInstance(shownFragment(activity)))
        }
    }

    @Test
    fun loggedInUpdateCheckShowsUpdateViewWhoseButtonDownloadsTheApk() {
        logIn(backend())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The update view is searched from the window's decor view, and only appears after the
        // version answer arrives.
        waitUntil { activity.window.decorView.findViewById<View>(R.id.btn_update) != null }
        activity.window.decorView.findViewById<View>(R.id.btn_update).performClick()
        // the APK is fetched from the backend; without the install permission the app asks for it first
        waitUntil { shadowOf(activity).peekNextStartedActivity()?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        // After the tap the update view is gone and a non-empty file under cacheDir/apk holds the
        // downloaded APK.
        assertNull(activity.window.decorView.findViewById<View>(R.id.btn_update))
        assertTrue(File(activity.cacheDir, "apk").walk().any { it.isFile && it.length() > 0 })
    }

    @Test
    fun theInstalledVersionIsNoUpdate() {
        val server = backend()
        logIn(server)
        server.db.version.addProperty("version_id", 1)   // the seed's newer version is 2; the manifest's is 1
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Three settles give the version answer and whatever follows it time to land before
        // checking that no update view was added.
        repeat(3) { TestSupport.settle() }
        assertNull(activity.window.decorView.findViewById<View>(R.id.btn_update))
    }

    @Test
    fun aGatewayPageInsteadOfTheShopsAnswersIsNoCrash() {
        val server = backend()
        logIn(server)
        server.gateway["/"] = 200   // the update check, the registration id upload and the home page's calls
        // noCrash swaps in a handler that records exceptions uncaught on any thread; the toast
        // wait proves the gateway page reached the app's error handling.
        TestSupport.noCrash {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            waitUntil { ShadowToast.getTextOfLatestToast() == "数据异常请，请稍后再试！" }
            repeat(3) { TestSupport.settle() }
        }
    }

    @Test
    fun notLoggedInNoUpdateCheck() {
        backend()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no stored token no version request is made, so once in-flight work has run there is
        // still no update view.
        TestSupport.settle()
        assertNull(activity.window.decorView.findViewById<View>(R.id.btn_update))
    }

    @Test
    fun registrationIdIsUploadedOnResumeAndWhenPushHandsOne() {
        val server = backend()
        val user = logIn(server)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The upload happens on resume; the backend replacement records the id on the user that
        // logIn picked.
        waitUntil { user.registrationId.isNotEmpty() }
        assertEquals(JPushInterface.getRegistrationID(App.app), user.registrationId)

        // onRegister delivers a fresh id as the push SDK would, and the resumed activity uploads
        // it.
        MyPushReceiver().onRegister(App.app, "new-push-id")
        waitUntil { user.registrationId == "new-push-id" }
        // another screen in front posting a String (a search keystroke) is not uploaded as the id
        controller.pause()
        EventBus.getDefault().post("橙")
        TestSupport.settle()
        // Still the id from onRegister: the String posted while paused did not replace it.
        assertEquals("new-push-id", user.registrationId)
    }
}
