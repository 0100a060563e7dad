/*
 * Drives ShopActivity and ShopRankingActivity under Robolectric against the test backend. It
 * covers the shop header and coupons, goods tabs with price sort, in-shop search, collecting a
 * shop, claiming coupons, the custom block page with its hot areas, a missing shop id, and the
 * ranking's sorts and class filter. shop builds a resumed ShopActivity for one shop id. listOfTab
 * finds a tab's ShopGoodsFragment by its title argument and takes the adapter of the RecyclerView
 * inside it; goodsOfTab maps that adapter's data to goods ids. row climbs from a view to its list
 * row, because clicks must reach BRVAH's item listener there. Popups, texts and started activities
 * are read through helpers imported from the goods test package.
 */
package com.rc.ksb.shop

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.rc.common.app.App
import com.rc.ksb.R
import com.rc.ksb.TestSupport.backend
import com.rc.ksb.TestSupport.failedPageIsAskedAgain
import com.rc.ksb.TestSupport.noCrash
import com.rc.ksb.TestSupport.settle
import com.rc.ksb.TestSupport.logIn
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.rc.ksb.TestSupport.waitUntil
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.bean.ImgShop
import com.rc.ksb.bean.ShopBean
import com.rc.ksb.bean.ShopList
import com.rc.ksb.goods.all
import com.rc.ksb.goods.hasPopup
import com.rc.ksb.goods.popup
import com.rc.ksb.goods.startedClass
import com.rc.ksb.goods.text
import com.rc.ksb.ui.account.AccountActivity
import com.rc.ksb.ui.goods.GoodsDetailActivity
import com.rc.ksb.ui.home.child.widget.ClassificationPopupView
import com.rc.ksb.ui.shop.CollectCouponsView
import com.rc.ksb.ui.shop.ShopActivity
import com.rc.ksb.ui.shop.ShopGoodsFragment
import com.rc.ksb.ui.shop.ShopRankingActivity
import com.rc.ksb.ui.shop.widget.CustomizeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShopTest {

    /**
     * The controller is dropped, so only the resumed activity is returned.
     */
    private fun shop(shopId: Int) = Robolectric.buildActivity(ShopActivity::class.java,
        Intent(App.app, ShopActivity::class.java).putExtra("shopId", shopId)).setup().get()

    private fun ShopActivity.listOfTab(title: String): BaseQuickAdapter<*, *> {
        // first throws if no created fragment has that title. The page's root must be a ViewGroup
        // whose first child is the RecyclerView.
        val page = supportFragmentManager.fragments.filterIsInstance<ShopGoodsFragment>().first { it.arguments!!.getString("title") == title }
        return ((page.view as ViewGroup).getChildAt(0) as RecyclerView).adapter as BaseQuickAdapter<*, *>
    }

    /**
     * Every row is cast to HomeBean.Data, so this works only on goods tabs.
     */
    private fun ShopActivity.goodsOfTab(title: String): List<Int> = listOfTab(title).data.map { (it as HomeBean.Data).id }

    /** The list row holding [view]: BRVAH listens for item clicks on the row. */
    private fun row(view: View): View = if (view.parent is RecyclerView) view else row(view.parent as View)

    @Test
    fun shopPageShowsHeaderCouponsGoodsTabsPriceSortAndSearch() {
        val server = backend()
        val activity = shop(2)
        // The shop name is awaited first; the three count texts are then read at once.
        waitUntil { activity.findViewById<TextView>(R.id.tv_name).text == "山泉茶饮专营店" }
        assertEquals("总销量2245  |", activity.findViewById<TextView>(R.id.tv_01).text)
        assertEquals("  0人收藏  |", activity.findViewById<TextView>(R.id.tv_02).text)
        assertEquals("  3人评价", activity.findViewById<TextView>(R.id.tv_03).text)
        waitUntil { activity.findViewById<TextView>(R.id.tv_04).text == "满100.0减10.0" }
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.tv_05).visibility)   // the second coupon has expired

        // Tab 全部 shows shop 2's goods, ids 5 to 8.
        waitUntil { activity.goodsOfTab("全部") == listOf(5, 6, 7, 8) }
        // failedPageIsAskedAgain runs against this tab's adapter on the /user/goods path.
        // Load-more must then reach End, with no page left.
        activity.listOfTab("全部").apply { failedPageIsAskedAgain(server, "/user/goods") }
        waitUntil { activity.listOfTab("全部").loadMoreModule.loadMoreStatus == LoadMoreStatus.End }
        // Index 3 is the 价格 tab; its fragment is still found by title, not by index.
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 3
        waitUntil { activity.goodsOfTab("价格") == listOf(5, 6, 7, 8) }
        val priceSort = activity.findViewById<View>(R.id.ll_layout)
        priceSort.performClick()
        // The first tap sorts to 7, 8, 6, 5 and the second gives the exact reverse, 5, 6, 8, 7, so
        // each tap flips the direction.
        waitUntil { activity.goodsOfTab("价格") == listOf(7, 8, 6, 5) }
        priceSort.performClick()
        waitUntil { activity.goodsOfTab("价格") == listOf(5, 6, 8, 7) }

        val results = activity.findViewById<RecyclerView>(R.id.recyclerView)
        activity.findViewById<EditText>(R.id.et_input).setText("咖啡")
        // Typing in et_input fills recyclerView with this shop's matches and shows the list.
        waitUntil { (results.adapter as BaseQuickAdapter<*, *>).data.map { (it as HomeBean.Data).title } == listOf("冷萃咖啡液 12颗") }
        assertEquals(View.VISIBLE, results.visibility)
        activity.findViewById<EditText>(R.id.et_input).setText("火龙果")   // another shop's goods
        // The empty text is found by scanning every view under the decor view.
        waitUntil { activity.window.decorView.all().any { it.id == R.id.tv_empty && (it as TextView).text == "没有搜索到该商品" } }
        activity.findViewById<EditText>(R.id.et_input).setText("")
        // Clearing the box hides the result list again, checked with no wait.
        assertEquals(View.GONE, results.visibility)
    }

    @Test
    fun collectShopNeedsLoginAndClaimingACouponIsKeptByTheBackend() {
        val server = backend()
        val guest = shop(2)
        waitUntil { guest.findViewById<TextView>(R.id.tv_name).text.isNotEmpty() }
        guest.findViewById<View>(R.id.tv_collect).performClick()
        // A guest tapping tv_collect is sent to AccountActivity.
        assertEquals(AccountActivity::class.java.name, guest.startedClass())

        val user = logIn(server)
        // A new activity is built after logIn, so the page loads as the user.
        val activity = shop(2)
        waitUntil { activity.findViewById<TextView>(R.id.tv_name).text.isNotEmpty() }
        activity.findViewById<View>(R.id.tv_collect).performClick()
        // Each tap toggles the favourite: the count goes 0 to 1 with 已收藏, then back to 0 with
        // 取消收藏. The backend's faved record for store 2 is checked after the first tap.
        waitUntil { activity.findViewById<TextView>(R.id.tv_02).text == "  1人收藏  |" }
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast())
        assertTrue(server.db.faved(user, "store", 2))
        activity.findViewById<View>(R.id.tv_collect).performClick()
        waitUntil { activity.findViewById<TextView>(R.id.tv_02).text == "  0人收藏  |" }
        assertEquals("取消收藏", ShadowToast.getTextOfLatestToast())

        waitUntil { activity.findViewById<TextView>(R.id.tv_04).text.isNotEmpty() }
        activity.findViewById<View>(R.id.tv_04).performClick()
        // Tapping tv_04 opens the CollectCouponsView popup; the expired coupon shows 已失效 there.
        val coupons = activity.popup(CollectCouponsView::class.java)
        waitUntil { coupons.all().any { it is TextView && it.text == "已失效" } }
        coupons.text("领券").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "领取优惠券成功" }
        // Only coupon 5 is held by the user after the claim, and the popup has closed.
        assertEquals(listOf(5), server.db.userCoupons.filter { it.userId == user.id }.map { it.coupon.id })
        assertTrue(!activity.hasPopup(CollectCouponsView::class.java))
    }

    @Test
    fun customShopPageShowsItsBlocksAndHotAreasOpenGoodsAndClaimCoupons() {
        val server = backend()
        val user = logIn(server)
        val activity = shop(1)
        val custom = activity.findViewById<CustomizeView>(R.id.customizeView)
        waitUntil { custom.visibility == View.VISIBLE }
        // Shop 1 has a custom page, so customizeView shows and viewPager is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.viewPager).visibility)
        val rows = (custom.recyclerView.adapter as BaseQuickAdapter<*, *>).data
        assertTrue(rows[0] is ImgShop)
        // Row 0 is the picture block (ImgShop); the remaining rows are goods lists with ids 1 to
        // 4.
        assertEquals(listOf(1, 2, 3, 4), rows.drop(1).map { (it as ShopList).id })
        waitUntil { custom.recyclerView.all().any { it is TextView && it.text == "盐焗腰果 500g" } }
        // The click goes to the row holding 盐焗腰果, which is goods 2.
        row(custom.recyclerView.text("盐焗腰果 500g")).performClick()
        assertEquals(2, shadowOf(activity).nextStartedActivity.getIntExtra("goodId", 0))

        // the hot areas are laid over the picture once it has loaded
        val picture = custom.recyclerView.all().first { it.id == R.id.iv_image }.parent as ViewGroup
        waitUntil { picture.all().count { it is ImageView && it.id == View.NO_ID } == 2 }
        // Destructured in child order: the first area claims a coupon, the second opens goods 1.
        val (coupon, goods) = picture.all().filter { it is ImageView && it.id == View.NO_ID }
        goods.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(GoodsDetailActivity::class.java.name, started.component!!.className)
        assertEquals(1, started.getIntExtra("goodId", 0))
        // a gateway's page instead of the claim's answer ends it with nothing shown
        server.gateway["/user/coupon/"] = 200
        noCrash {
            coupon.performClick()
            repeat(3) { settle() }
        }
        // The gateway route is cleared before the second tap, so that claim reaches the backend.
        server.gateway.clear()
        Thread.sleep(1600)   // the area takes taps 1.5 s apart
        coupon.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "领取成功" }
        // Only coupon 3 is held, so the gateway-answered tap added nothing.
        assertEquals(listOf(3), server.db.userCoupons.filter { it.userId == user.id }.map { it.coupon.id })
    }

    @Test
    fun shopIdZeroToasts() {
        backend()
        // Only create runs, with no shopId extra, and the toast is read right after it.
        Robolectric.buildActivity(ShopActivity::class.java, Intent(App.app, ShopActivity::class.java)).create()
        assertEquals("数据异常，请您重试！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shopRankingSortsAndFiltersByClass() {
        backend()
        val activity = Robolectric.buildActivity(ShopRankingActivity::class.java).setup().get()
        val adapter = activity.findViewById<RecyclerView>(R.id.recyclerView).adapter as BaseQuickAdapter<*, *>
        fun shops() = adapter.data.map { (it as ShopBean).id }
        // Before any sort tap, the list is in order 1, 2, 3.
        waitUntil { shops() == listOf(1, 2, 3) }
        activity.findViewById<View>(R.id.tv_02).performClick()   // by sales
        waitUntil { shops() == listOf(3, 1, 2) }
        activity.findViewById<View>(R.id.tv_03).performClick()   // by good rate
        waitUntil { shops() == listOf(2, 3, 1) }

        // tv_04 opens the class popup. Picking 酒水饮料 leaves only shop 2, writes the class name into
        // tv_04 and closes the popup.
        activity.findViewById<View>(R.id.tv_04).performClick()
        val classes = activity.popup(ClassificationPopupView::class.java)
        waitUntil { classes.all().any { it is TextView && it.text == "酒水饮料" } }
        row(classes.text("酒水饮料")).performClick()
        waitUntil { shops() == listOf(2) }
        assertEquals("酒水饮料", activity.findViewById<TextView>(R.id.tv_04).text)
        assertTrue(!activity.hasPopup(ClassificationPopupView::class.java))
    }
}
