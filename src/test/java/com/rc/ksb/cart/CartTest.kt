/*
 * Tests the cart tab of MainActivity and ShoppingCartActivity under Robolectric against the stub
 * BackendServer. Each test seeds cart lines straight into the server's db with cartOf. It then
 * builds an activity and waits with waitUntil for the asynchronous loads before it touches any
 * row. Ticks, totals, row order and started intents are read off the real views, and cart amounts
 * are read back from the db to check that taps reached the backend. reset must run before each
 * test, so every test starts with a fresh server and no sticky EventBus event from an earlier
 * test.
 */
package com.rc.ksb.cart

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.rc.common.app.App
import com.rc.ksb.MainActivity
import com.rc.ksb.R
import com.rc.ksb.TestSupport.backend
import com.rc.ksb.TestSupport.logIn
import com.rc.ksb.TestSupport.rowWith
import com.rc.ksb.TestSupport.withText
import com.rc.ksb.TestSupport.settle
import com.rc.ksb.TestSupport.waitUntil
import com.rc.ksb.ui.account.AccountActivity
import com.rc.ksb.ui.order.ConfirmOrderActivity
import com.rc.ksb.ui.shoppingcart.ShoppingCartActivity
import com.rc.stubserver.BackendServer
import com.rc.stubserver.CartItem
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class CartTest {
    /**
     * Replaced for every test in reset. cartOf writes into its db, and the assertions read cart
     * amounts back from that same db.
     */
    private lateinit var server: BackendServer

    @Before
    fun reset() {
        // Sticky events outlive a test in the default bus. Without this, one posted earlier (such
        // as an order confirmation) would reach the screens built here.
        EventBus.getDefault().removeAllStickyEvents()
        server = backend()
    }

    /** Puts goods (SKU id to amount) into the user's cart, as user/addCart does; the newest shows first. */
    private fun cartOf(userId: Int, vararg skus: Pair<Int, Int>) = skus.map { (sku, n) ->
        server.db.next().also { server.db.cart[it] = CartItem(it, userId, server.db.skus.getValue(sku), n) }
    }

    /**
     * Finds the bound row that shows text and clicks its child with the given id. rowWith fails
     * when no bound row shows that text.
     */
    private fun RecyclerView.click(text: String, id: Int) = rowWith(text).findViewById<View>(id).performClick()

    private fun tab(activity: MainActivity): Fragment {
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // Clicks the view of the third bottom navigation item, then settles so the navigation
        // transaction has run before the fragment is looked up.
        nav.findViewById<View>(nav.menu.getItem(2).itemId).performClick()
        settle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The nav host's primary navigation fragment is the destination just shown. The !! fails
        // the test if navigation left none.
        return host.childFragmentManager.primaryNavigationFragment!!
    }

    /**
     * Checks that the captured intent opens ConfirmOrderActivity, starts that activity with it,
     * and returns the count text from its list header. That text is the piece count the order
     * summary states.
     */
    private fun confirmOrderShows(intent: Intent?): String {
        assertEquals(ConfirmOrderActivity::class.java.name, intent!!.component!!.className)
        val confirm = Robolectric.buildActivity(ConfirmOrderActivity::class.java, intent).setup().get()
        val header = (confirm.findViewById<RecyclerView>(R.id.recyclerView).adapter as BaseQuickAdapter<*, *>).headerLayout!!
        return header.findViewById<TextView>(R.id.tv_count).text.toString()
    }

    @Test
    fun cartTabListsByShopTicksTotalsChangesAmountAndSettles() {
        val user = logIn(server)
        // With the newest first, the list reads the tea's shop row and the tea, then the nuts
        // shop's row with cashews (two) and nuts (one) under it.
        val (nuts, cashews, tea) = cartOf(user.id, 101 to 1, 201 to 2, 501 to 1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = tab(activity).requireView()
        val list = view.findViewById<RecyclerView>(R.id.recyclerView)
        val total = view.findViewById<TextView>(R.id.tv_total_money)
        // recommended goods (recommond=1 only) come after the cart rows
        waitUntil { runCatching { list.rowWith("风干手撕牛肉干") }.isSuccess }
        assertTrue(runCatching { list.rowWith("有机西兰花 2斤") }.isFailure)
        // true marks a shop row. Rows 0 and 2 are the two shop rows; rows 1, 3 and 4 are goods
        // rows.
        val rows = (0 until list.childCount).map { (list.getChildAt(it).withText("山泉茶饮专营店") ?: list.getChildAt(it).withText("良品坚果旗舰店")) != null }
        assertEquals(listOf(true, false, true, false, false), rows.take(5))

        list.click("盐焗腰果 500g", R.id.checkbox)
        // Only the cashews are ticked: 2 × 39.9 = 79.8.
        assertEquals("￥79.8", total.text.toString())
        list.click("良品坚果旗舰店", R.id.checkbox)
        // Ticking the shop also ticks its nuts: 79.8 + 89 = 168.8.
        assertEquals("￥168.8", total.text.toString())
        // The first checkbox found in the view is the select-all one. Ticking it adds the tea:
        // 168.8 + 128.0 = 296.8.
        view.findViewById<View>(R.id.checkbox).performClick()
        list.rowWith("良品坚果旗舰店") // the rows are bound again, which sums the total
        assertEquals("￥296.8", total.text.toString())

        // One more box of nuts adds 89 (296.8 + 89 = 385.8) and shows at once. The new amount
        // reaches the server asynchronously, hence the wait on the db.
        list.click("每日坚果礼盒 30袋装", R.id.iv_add)
        assertEquals("2", list.rowWith("每日坚果礼盒 30袋装").findViewById<TextView>(R.id.tv_num).text.toString())
        assertEquals("￥385.8", total.text.toString())
        waitUntil { server.db.cart.getValue(nuts).amount == 2 }
        // Two cuts from 2 leave 1, because the second cut does not take the amount below one.
        list.click("盐焗腰果 500g", R.id.iv_cut)
        list.click("盐焗腰果 500g", R.id.iv_cut)
        assertEquals("1", list.rowWith("盐焗腰果 500g").findViewById<TextView>(R.id.tv_num).text.toString())
        waitUntil { server.db.cart.getValue(cashews).amount == 1 }

        // Settling counts the ticked pieces, 2 nuts + 1 cashews + 1 tea = 4, and leaves the cart
        // lines on the server as they were.
        view.findViewById<View>(R.id.btn_commit).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("共4件", confirmOrderShows(shadowOf(activity).nextStartedActivity))
        assertEquals(1, server.db.cart.getValue(tea).amount)
    }

    @Test
    fun cartScreenEditsDeletesAndSettles() {
        val user = logIn(server)
        // Nuts once and tea three times, each in its own shop.
        val (nuts, tea) = cartOf(user.id, 101 to 1, 501 to 3)
        val activity = Robolectric.buildActivity(ShoppingCartActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { runCatching { list.rowWith("风干手撕牛肉干") }.isSuccess }

        val edit = activity.findViewById<TextView>(R.id.tv_edit)
        assertEquals("编辑", edit.text.toString())
        // Edit mode swaps the label and hides the settle button, so ticks now only pick rows for
        // deletion.
        edit.performClick()
        assertEquals("完成", edit.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_commit).visibility)
        list.click("每日坚果礼盒 30袋装", R.id.checkbox)
        activity.findViewById<View>(R.id.btn_delete).performClick()
        // After the success toast, the nuts line is gone from the server. The list rebuilds
        // without that shop's row, with the recommendations still after it.
        waitUntil { ShadowToast.getTextOfLatestToast() == "删除成功！" }
        assertFalse(nuts in server.db.cart)
        waitUntil { runCatching { list.rowWith("良品坚果旗舰店") }.isFailure && runCatching { list.rowWith("风干手撕牛肉干") }.isSuccess }

        edit.performClick()
        assertEquals("编辑", edit.text.toString())
        // Out of edit mode, select-all ticks the remaining tea: 3 × 128.0 = 384.0, summed once the
        // rows bind again.
        activity.findViewById<View>(R.id.checkbox).performClick()
        list.rowWith("山泉茶饮专营店")
        assertEquals("￥384.0", activity.findViewById<TextView>(R.id.tv_total_money).text.toString())
        activity.findViewById<View>(R.id.btn_commit).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // Three pieces of tea are settled, and they stay in the cart afterwards.
        assertEquals("共3件", confirmOrderShows(shadowOf(activity).nextStartedActivity))
        assertTrue(tea in server.db.cart)
    }

    @Test
    fun signedOutTabShowsSignInAndNothingTickedCannotSettle() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = tab(main).requireView()
        // Signed out, the tab shows a sign-in row whose button opens AccountActivity.
        view.findViewById<RecyclerView>(R.id.recyclerView).click("登录后可同步购物车中的商品", R.id.btn_login)
        assertEquals(AccountActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val user = logIn(server)
        cartOf(user.id, 101 to 1)
        val activity = Robolectric.buildActivity(ShoppingCartActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { runCatching { list.rowWith("每日坚果礼盒 30袋装") }.isSuccess }
        // With nothing ticked, settling only toasts and starts no activity.
        activity.findViewById<View>(R.id.btn_commit).performClick()
        assertEquals("您还没选择商品", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())

        // the tab with this cart shown, then the session ends (as a 401 answer ends it): back on the tab, sign-in only
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val cart = tab(screen.get()).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { runCatching { cart.rowWith("每日坚果礼盒 30袋装") }.isSuccess }
        // Clearing the cache and logging out ends the session on the device. Pausing and then
        // resuming makes the tab render again for the signed-out state.
        CacheManager.get(App.app.cacheDir).clear()
        UserManager.getInstance().logout()
        screen.pause().resume()
        // This click only succeeds if the sign-in row is back, and the cart row must then be gone.
        cart.click("登录后可同步购物车中的商品", R.id.btn_login)
        assertTrue(runCatching { cart.rowWith("每日坚果礼盒 30袋装") }.isFailure)
    }
}
