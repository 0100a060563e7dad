/*
 * Tests the home tab and the screens its entries open: the hot page, category pages,
 * ClassificationActivity, TabActivity and CollectCouponActivity. Each runs against a fresh stub
 * BackendServer with the app router set up in reset. Lists are read through their BaseQuickAdapter
 * data and load-more status. bindAll lays a list out tall enough that every row and the load-more
 * footer bind before texts are read. tap climbs from a shown text to the nearest clickable view,
 * and started pops the next started intent from the application shadow to check where a tap led.
 * Paged lists are driven through one failed page that is asked again, then on to their end.
 */
package com.rc.ksb.home

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.rc.common.app.App
import com.rc.ksb.MainActivity
import com.rc.ksb.R
import com.rc.ksb.TestSupport
import com.rc.ksb.TestSupport.backend
import com.rc.ksb.TestSupport.failedPageIsAskedAgain
import com.rc.ksb.TestSupport.logIn
import com.rc.ksb.TestSupport.settle
import com.rc.ksb.TestSupport.waitUntil
import com.rc.ksb.bean.HomeIndexBean
import com.rc.ksb.ui.account.AccountActivity
import com.rc.ksb.ui.goods.GoodsDetailActivity
import com.rc.ksb.ui.home.child.ChildFragment
import com.rc.ksb.ui.home.child.ClassificationActivity
import com.rc.ksb.ui.home.coupon.CollectCouponActivity
import com.rc.ksb.ui.home.hot.HotFragment
import com.rc.ksb.ui.home.tab.TabActivity
import com.rc.ksb.ui.shop.ShopActivity
import com.rc.ksb.ui.shop.ShopRankingActivity
import com.rc.stubserver.BackendServer
import com.rc.stubserver.Coupon
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.CacheManager

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var server: BackendServer

    @Before
    fun reset() {
        server = backend()
        // Runs after the server exists and before any screen is built.
        TestSupport.routerForThisApp()
    }

    /**
     * Lists the view itself first, then its children depth first.
     */
    private fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()
    /**
     * Only a view's own visibility is checked, not its parents'.
     */
    private fun View.texts() = all().filter { it is TextView && it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }

    /** Taps what shows [text] as a user would: the nearest view around it that takes clicks. */
    private fun View.tap(text: String) {
        (this as? RecyclerView)?.bindAll()
        // Takes the first TextView with exactly this text. first throws if none is bound.
        var v = all().first { it is TextView && it.text.toString() == text }
        // Climbs to the first ancestor that has a click listener. If none has one, the climb
        // reaches a parent that is not a View and the cast throws.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        settle()
    }

    /** Lays the list out tall enough to bind every row (and so its load-more footer). */
    private fun RecyclerView.bindAll() {
        // Measures exactly 2000 by 20000 pixels, so the layout manager binds every row at once
        // instead of only the few a small window would hold.
        measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 2000, 20000)
    }

    private val RecyclerView.rows get() = (adapter as BaseQuickAdapter<*, *>).data
    /**
     * The status of the adapter's load-more module, compared against LoadMoreStatus.End.
     */
    private val RecyclerView.loadMore get() = (adapter as BaseQuickAdapter<*, *>).loadMoreModule.loadMoreStatus

    /**
     * Pops the next started intent from the application shadow and fails unless it targets type.
     * The intent is returned so its extras can be checked.
     */
    private fun started(type: Class<*>): Intent = shadowOf(App.app).nextStartedActivity.also { assertEquals(type.name, it.component!!.className) }

    private fun toast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Gives the fragment that owns a view, so a test can reach that fragment's refresh.
     */
    private fun View.findFragment(): Fragment = FragmentManager.findFragment(this)

    /**
     * Returns the first RecyclerView in the fragment's view, depth first.
     */
    private fun listIn(f: Fragment) = f.requireView().all().filterIsInstance<RecyclerView>().first()

    private fun home(): Pair<MainActivity, Fragment> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The primary navigation fragment is the home tab shown at start.
        return activity to host.childFragmentManager.primaryNavigationFragment!!
    }

    /** The hot page once its first goods page has arrived. */
    private fun hotList(): RecyclerView {
        val home = home().second
        // The hot fragment lives in the home fragment's child manager, and its view exists only
        // once the pager has created it. Its first goods page holds ten.
        waitUntil { home.childFragmentManager.fragments.any { it is HotFragment && it.view != null } }
        val list = listIn(home.childFragmentManager.fragments.first { it is HotFragment })
        waitUntil { list.rows.size == 10 }
        return list
    }

    /** The visible page of a pager screen. */
    private fun page(activity: FragmentActivity, title: String): RecyclerView {
        // Pager pages are told apart by their title argument. The fragment must already be added,
        // or first throws.
        val f = activity.supportFragmentManager.fragments.first { it.arguments?.getString("title") == title }
        waitUntil { f.view != null }
        return listIn(f)
    }

    @Test
    fun homeTabCachesTheIndexAndPagesHotPlusOneCategoryPageEach() {
        val (activity, home) = home()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        // Four tabs: the hot page plus three category pages.
        waitUntil { tabs.tabCount == 4 }
        assertEquals(listOf("热门", "休闲零食", "酒水饮料", "生鲜水果"), (0 until 4).map { tabs.getTabAt(it)!!.text.toString() })
        // The index answer is cached as JSON under HomeIndexData, so reading it back proves it was
        // cached.
        val index = Gson().fromJson(CacheManager.get(App.app).getString("HomeIndexData"), HomeIndexBean::class.java)
        assertEquals(3, index.banner_list.size)
        val pager = home.requireView().findViewById<ViewPager>(R.id.viewPager).adapter as FragmentStatePagerAdapter
        assertTrue(pager.getItem(0) is HotFragment)
        // The fourth page is a ChildFragment with pid 3.
        assertEquals(3, (pager.getItem(3) as ChildFragment).requireArguments().getInt("pid"))
    }

    @Test
    fun hotPageShowsBannerNavSpecialsShopsAndPagedGoods() {
        val list = hotList()
        val header = (list.adapter as BaseQuickAdapter<*, *>).headerLayout!!
        list.bindAll()
        // The banner's first child is its ViewPager, with one page per banner: 3.
        assertEquals(3, (header.findViewById<Banner>(R.id.banner).getChildAt(0) as ViewPager).adapter!!.count)
        val shown = header.texts()
        // The message t names whichever text is missing.
        for (t in listOf("每日热门", "领券中心", "吃货推荐", "精选好物", "品牌好店", "每日坚果礼盒 30袋装", "黄油曲奇饼干 礼罐装",
                "满150.0减15.0", "10\n无门槛券\n全品类通用", "15.0元券", "10.0元券", "8.0元券")) assertTrue(t, t in shown)
        assertTrue(list.texts().containsAll(listOf("¥89.00", "已售1520件", "良品坚果旗舰店")))
        // load more appends the last 2 goods (asked again after a failure), then an empty page ends the list; pull
        // to refresh starts again
        (list.adapter as BaseQuickAdapter<*, *>).failedPageIsAskedAgain(server, "/user/goods")
        // Rebinding inside the wait lets the footer trigger load more until there are 12 rows.
        waitUntil { list.bindAll(); list.rows.size == 12 }
        list.bindAll()
        waitUntil { list.loadMore == LoadMoreStatus.End }
        (list.findFragment() as HotFragment).onRefresh()
        // Refreshing reloads page one only, bringing the list back to 10 rows.
        waitUntil { list.rows.size == 10 }
        list.tap("盐焗腰果 500g")
        // The tapped row's goods id, 2, is passed as goodId.
        assertEquals(2, started(GoodsDetailActivity::class.java).getIntExtra("goodId", 0))
    }

    @Test
    fun hotPageEntriesOpenTheirScreensAndTheCouponEntryAsksNotLoggedInUsersToLogIn() {
        val list = hotList()
        list.bindAll()
        val header = (list.adapter as BaseQuickAdapter<*, *>).headerLayout!!
        header.tap("每日热门")
        // The first nav entry opens TabActivity for index item 1, while tv_more opens it with -1.
        assertEquals(1, started(TabActivity::class.java).getIntExtra("itemId", 0))
        header.tap("品牌好店")
        started(ShopRankingActivity::class.java)
        header.findViewById<View>(R.id.tv_more).performClick()
        assertEquals(-1, started(TabActivity::class.java).getIntExtra("itemId", 0))
        header.findViewById<View>(R.id.activityShopsView).findViewById<View>(R.id.iv_01).performClick()
        assertEquals(1, started(ShopActivity::class.java).getIntExtra("shopId", 0))
        header.tap("黄油曲奇饼干 礼罐装")
        assertEquals(3, started(GoodsDetailActivity::class.java).getIntExtra("goodId", 0))
        header.tap("领券中心")
        // A guest tapping the coupon centre is sent to AccountActivity.
        started(AccountActivity::class.java)

        logIn(server)
        // A new home built after logging in, so its header is made for the logged-in user.
        val again = hotList()
        again.bindAll()
        (again.adapter as BaseQuickAdapter<*, *>).headerLayout!!.tap("领券中心")
        started(CollectCouponActivity::class.java)
    }

    @Test
    fun newUserCouponIsClaimedOnceOnly() {
        val user = logIn(server)
        val header = (hotList().adapter as BaseQuickAdapter<*, *>).headerLayout!!
        // The header's button claims coupon 1.
        header.findViewById<View>(R.id.button).performClick()
        toast("领取成功")
        assertTrue(server.db.userCoupons.any { it.coupon.id == 1 && it.userId == user.id })
        header.findViewById<View>(R.id.button).performClick()
        toast("您已经领取过该优惠券")
        // The second claim is refused, and the server counts one receipt.
        assertEquals(1, server.db.coupons.getValue(1).received)
    }

    @Test
    fun categoryPageShowsSubClassesAndGoodsAndOpensThem() {
        val (activity, home) = home()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        waitUntil { tabs.tabCount == 4 }
        // Selecting tab 1 shows the ChildFragment with pid 1.
        tabs.getTabAt(1)!!.select()
        settle()
        val list = listIn(home.childFragmentManager.fragments.first { it is ChildFragment && it.requireArguments().getInt("pid") == 1 })
        // Three sub-class rows, one row for the category itself, and four goods.
        waitUntil { list.rows.size == 3 + 1 + 4 }
        (list.adapter as BaseQuickAdapter<*, *>).failedPageIsAskedAgain(server, "/user/goods")
        list.bindAll()
        assertTrue(list.texts().containsAll(listOf("坚果炒货", "饼干糕点", "肉干肉脯", "休闲零食", "每日坚果礼盒 30袋装", "￥89.00", "已售1520件")))
        waitUntil { list.loadMore == LoadMoreStatus.End }
        list.tap("饼干糕点")
        // A sub-class opens ClassificationActivity with its own classId, 102, and the parent pid.
        // The category's own row passes classId 0.
        started(ClassificationActivity::class.java).let { assertEquals(102, it.getIntExtra("classId", 0)); assertEquals(1, it.getIntExtra("pid", 0)) }
        list.tap("休闲零食")
        started(ClassificationActivity::class.java).let { assertEquals(0, it.getIntExtra("classId", 0)); assertEquals(1, it.getIntExtra("pid", 0)) }
        list.tap("盐焗腰果 500g")
        assertEquals(2, started(GoodsDetailActivity::class.java).getIntExtra("goodId", 0))
    }

    @Test
    fun classificationShowsGoodsOfEachSubClassTab() {
        // pid 1 with classId 102 selects the second of three sub-class tabs.
        val intent = Intent(App.app, ClassificationActivity::class.java).putExtra("pid", 1).putExtra("classId", 102)
        val activity = Robolectric.buildActivity(ClassificationActivity::class.java, intent).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        waitUntil { tabs.tabCount == 3 && tabs.selectedTabPosition == 1 }
        // The toolbar's title TextView is found by its tag, and it follows the selected tab.
        val title = activity.findViewById<Toolbar>(R.id.id_toolbar).findViewWithTag<TextView>("toolbar_title")
        var list = page(activity, "饼干糕点")
        waitUntil { list.rows.size == 1 && title.text == "饼干糕点" }
        (list.adapter as BaseQuickAdapter<*, *>).failedPageIsAskedAgain(server, "/user/goods")
        list.bindAll()
        assertTrue("黄油曲奇饼干 礼罐装" in list.texts())
        waitUntil { list.loadMore == LoadMoreStatus.End }
        (list.findFragment() as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The page fragment's refresh runs, and the wait lasts until the SwipeRefreshLayout stops
        // refreshing.
        waitUntil { !(list.parent as SwipeRefreshLayout).isRefreshing }
        list.tap("黄油曲奇饼干 礼罐装")
        assertEquals(3, started(GoodsDetailActivity::class.java).getIntExtra("goodId", 0))

        // Tab 0 shows the other sub-class, with two goods.
        tabs.getTabAt(0)!!.select()
        list = page(activity, "坚果炒货")
        waitUntil { list.rows.size == 2 && title.text == "坚果炒货" }
    }

    @Test
    fun tabScreenShowsIndexItemTabsHeaderCardsAndMallSpecials() {
        val header = (hotList().adapter as BaseQuickAdapter<*, *>).headerLayout!!
        header.tap("每日热门")
        // The intent produced by the header tap builds TabActivity, so itemId 1 reaches it.
        val activity = Robolectric.buildActivity(TabActivity::class.java, started(TabActivity::class.java)).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        waitUntil { tabs.tabCount == 4 }
        assertEquals(listOf("精选", "生鲜水果", "休闲零食", "酒水饮料"), (0 until 4).map { tabs.getTabAt(it)!!.text.toString() })
        // The back view carries the item's name as its text.
        assertEquals("每日热门", activity.findViewById<TextView>(R.id.iv_back).text)
        var list = page(activity, "精选")
        waitUntil { list.rows.size == 6 }
        (list.adapter as BaseQuickAdapter<*, *>).failedPageIsAskedAgain(server, "/user/indexItem/goodsList")
        list.bindAll()
        assertTrue(list.texts().containsAll(listOf("每日热门精选", "￥39.90", "已售2100件", "盐焗腰果 500g")))
        waitUntil { list.loadMore == LoadMoreStatus.End }
        // The first header card opens goods 9.
        list.findViewById<View>(R.id.cv_01).performClick()
        assertEquals(9, started(GoodsDetailActivity::class.java).getIntExtra("goodId", 0))
        tabs.getTabAt(2)!!.select()
        list = page(activity, "休闲零食")
        waitUntil { list.rows.size == 2 }

        // itemId -1 opens the mall specials screen, with its own title and four rows on its first
        // page.
        val mall = Robolectric.buildActivity(TabActivity::class.java, Intent(App.app, TabActivity::class.java).putExtra("itemId", -1)).setup().get()
        assertEquals("商城特卖", mall.findViewById<TextView>(R.id.iv_back).text)
        waitUntil { mall.findViewById<TabLayout>(R.id.tabLayout).tabCount == 4 }
        list = page(mall, "精选")
        waitUntil { list.rows.size == 4 }
        list.bindAll()
        assertTrue("商城精选" in list.texts())
        waitUntil { list.loadMore == LoadMoreStatus.End }

        // its specials failed: a header card opens nothing
        server.gateway["/user/goodsSpecials"] = 502
        // Only the specials request fails. The tabs still load, but the card has no target.
        val failed = Robolectric.buildActivity(TabActivity::class.java, Intent(App.app, TabActivity::class.java).putExtra("itemId", -1)).setup().get()
        waitUntil { failed.findViewById<TabLayout>(R.id.tabLayout).tabCount == 4 }
        // settle lets the failed answer land before the tap.
        page(failed, "精选").also { settle() }.findViewById<View>(R.id.cv_01).performClick()
        assertEquals(null, shadowOf(App.app).nextStartedActivity)

        // With no itemId extra at all, the screen toasts an error.
        Robolectric.buildActivity(TabActivity::class.java, Intent(App.app, TabActivity::class.java)).setup()
        assertEquals("数据有误，请您重试！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun couponCentreCollectsPlatformAndStoreCouponsOnceAndOpensTheShop() {
        val user = logIn(server)
        // a store coupon whose goods are all gone: its row shows no goods
        server.db.coupons[9] = Coupon(9, 1, 3, 30, 100, 0, "2024-01-01 00:00:00", "2099-12-31 23:59:59", false, listOf(999))
        val activity = Robolectric.buildActivity(CollectCouponActivity::class.java).setup().get()
        val row = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The top list shows two coupons: ￥10.0 with no threshold, and ￥20.0 from 199.0.
        waitUntil { row.rows.size == 2 }
        row.bindAll()
        assertTrue(row.texts().containsAll(listOf("￥10.0", "无门槛", "￥20.0", "满199.0可用", "领\n\n取")))
        row.tap("领\n\n取")
        toast("领取优惠券成功")
        // Once the row rebinds, the button text turns to the claimed form and coupon 1 belongs to
        // the user.
        waitUntil { row.bindAll(); "已\n领\n取" in row.texts() }
        assertTrue(server.db.userCoupons.any { it.coupon.id == 1 && it.userId == user.id })
        row.tap("已\n领\n取")
        toast("您已经领取过该优惠券")

        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        waitUntil { tabs.tabCount == 4 }
        val list = page(activity, "全部")
        // The page titled 全部 shows six store coupons before its next page is asked for.
        waitUntil { list.rows.size == 6 }
        (list.adapter as BaseQuickAdapter<*, *>).failedPageIsAskedAgain(server, "/user/storeCouponList")
        list.bindAll()
        assertTrue(list.texts().containsAll(listOf("良品坚果旗舰店", "￥5.0", "满50.0可用", "仅剩100", "已抢完", "￥3.0")))
        waitUntil { list.loadMore == LoadMoreStatus.End } // no page 2 answer in flight to land as page 1 after the claim
        list.itemAnimator = null // rows are rebound in place, no old row kept for a change animation
        // Looks up the ￥5.0 row afresh on each call, since a rebind may change which child shows
        // it. Only direct children of the list count.
        val coupon3 = { list.all().firstOrNull { v -> v.parent == list && "￥5.0" in v.texts() } }
        coupon3()!!.findViewById<View>(R.id.tv_12).performClick()
        toast("领取优惠券成功")
        waitUntil { list.bindAll(); coupon3()?.findViewById<TextView>(R.id.tv_12)?.text == "去使用" }
        assertTrue(server.db.userCoupons.any { it.coupon.id == 3 && it.userId == user.id })
        // Only coupon 3 has changed. One row is sold out, and the rest can still be claimed.
        assertEquals(listOf("去使用", "领取", "领取", "领取", "已抢完", "领取"),
            list.all().filter { it.parent == list && it.findViewById<View>(R.id.tv_12) != null }.map { it.findViewById<TextView>(R.id.tv_12).text })
        // A claimed store coupon's button now opens its shop, shopId 1.
        coupon3()!!.findViewById<View>(R.id.tv_12).performClick()
        assertEquals(1, started(ShopActivity::class.java).getIntExtra("shopId", 0))
    }
}
