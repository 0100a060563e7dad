/*
 * Tests the goods detail screen and the evaluation and coupon-goods lists it leads to, building
 * each activity with Robolectric against the stub BackendServer. detail opens a
 * GoodsDetailActivity and waits until the header shows both the goods title and the first store
 * coupon, so the asserts see loaded data. Popups such as SpecView and CollectCouponsView are found
 * by walking the window's decor view with the top-level helpers, and pickSpec drives the spec
 * popup from tick to confirm. Results are checked in three places: header texts, started intents,
 * and the server's db (cart, favourites, coupons, footprints).
 */
package com.rc.ksb.goods

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.app.App
import com.rc.ksb.R
import com.rc.ksb.TestSupport.backend
import com.rc.ksb.TestSupport.failedPageIsAskedAgain
import com.rc.ksb.TestSupport.settle
import com.rc.ksb.TestSupport.logIn
import com.rc.ksb.TestSupport.waitUntil
import com.rc.ksb.bean.GoodsEvaluation
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.bean.OrderConfirmBean
import com.rc.ksb.ui.account.AccountActivity
import com.rc.ksb.ui.goods.CouponGoodsActivity
import com.rc.ksb.ui.goods.EvaluationListActivity
import com.rc.ksb.ui.goods.GoodsDetailActivity
import com.rc.ksb.ui.goods.widget.SpecView
import com.rc.ksb.ui.order.DirectlyPurchaseActivity
import com.rc.ksb.ui.setting.widget.ShareView
import com.rc.ksb.ui.shop.CollectCouponsView
import com.rc.ksb.ui.shop.ShopActivity
import com.rc.stubserver.Eval
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** All views of a tree, depth first. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
/**
 * Returns the first TextView in the tree whose text equals text exactly. first throws
 * NoSuchElementException when none does.
 */
fun View.text(text: String): TextView = all().filterIsInstance<TextView>().first { it.text.toString() == text }
/**
 * Popups are attached in the activity's window, so the search starts at the decor view and returns
 * the first view of the type.
 */
fun Activity.popup(type: Class<*>): View = window.decorView.all().first { type.isInstance(it) }
fun Activity.hasPopup(type: Class<*>) = window.decorView.all().any { type.isInstance(it) }
/**
 * nextStartedActivity removes the intent from the shadow's queue, so each call checks a fresh
 * start. It gives null when nothing was started.
 */
fun Activity.startedClass() = shadowOf(this).nextStartedActivity?.component?.className

@RunWith(RobolectricTestRunner::class)
class GoodsDetailTest {

    /**
     * goodId travels as an int extra. The wait covers both the detail answer (title) and the
     * store-coupon answer (tv_01), which land separately.
     */
    private fun detail(goodId: Int = 1): GoodsDetailActivity {
        val activity = Robolectric.buildActivity(GoodsDetailActivity::class.java,
            Intent(App.app, GoodsDetailActivity::class.java).putExtra("goodId", goodId)).setup().get()
        waitUntil { activity.header().findViewById<TextView>(R.id.tv_desc).text.isNotEmpty() && activity.header().findViewById<TextView>(R.id.tv_01).text.isNotEmpty() }
        return activity
    }

    private fun GoodsDetailActivity.list() = findViewById<RecyclerView>(R.id.recyclerView).adapter as BaseQuickAdapter<*, *>
    /**
     * The header layout wraps one inflated header view, and its first child holds the detail
     * views.
     */
    private fun GoodsDetailActivity.header(): View = (list().headerLayout as ViewGroup).getChildAt(0)

    /** Ticks the spec values in the spec popup and confirms. */
    private fun GoodsDetailActivity.pickSpec(vararg values: String) {
        // The popup must already be open. Spec values come from the server, so each value is
        // awaited before it is tapped.
        waitUntil { hasPopup(SpecView::class.java) }
        val popup = popup(SpecView::class.java)
        for (v in values) { waitUntil { popup.all().any { it is TextView && it.text == v } }; popup.text(v).performClick() }
        popup.findViewById<View>(R.id.btn_confirm).performClick()
    }

    @Test
    fun detailShowsGoodsEvaluationsStoreCouponsAndRecommendedGoodsAndLeavesAFootprint() {
        val server = backend()
        val user = logIn(server)
        val activity = detail(1)
        val header = activity.header()
        assertEquals("¥89.00", header.findViewById<TextView>(R.id.tv_price).text)
        assertEquals("每日坚果礼盒 30袋装", header.findViewById<TextView>(R.id.tv_desc).text)
        assertEquals("已售1520件", header.findViewById<TextView>(R.id.tv_sold).text)
        assertEquals("0", header.findViewById<TextView>(R.id.tv_collect).text)
        assertEquals("满50.0减5.0", header.findViewById<TextView>(R.id.tv_01).text)
        assertEquals("满150.0减15.0", header.findViewById<TextView>(R.id.tv_02).text)
        // With two coupon texts filled, the third coupon slot is GONE.
        assertEquals(View.GONE, header.findViewById<TextView>(R.id.tv_03).visibility)
        waitUntil { header.findViewById<TextView>(R.id.tv_evaluation).text == "商品评价（4）" }
        // The three counts add up to the four evaluations in the title: 2 + 1 + 1.
        assertEquals(listOf("好评2", "中评1", "差评1"), listOf(R.id.tv_04, R.id.tv_05, R.id.tv_06).map { header.findViewById<TextView>(it).text.toString() })
        // the evaluation preview: 3 rows
        val outer = activity.list()
        // The preview holds 3 of the 4 evaluations.
        assertEquals(3, outer.data.size)
        // footer: shop, goods body, and the recommended goods of user/goods?recommond=1 in its grid
        val footer = (outer.footerLayout as ViewGroup).getChildAt(0)
        assertEquals("良品坚果旗舰店", footer.findViewById<TextView>(R.id.tv_shop).text)
        assertEquals("商品数:4件    总销量: 3440件", footer.findViewById<TextView>(R.id.tv_shop_sold).text)
        val grid = footer.findViewById<RecyclerView>(R.id.recyclerView)
        // More than one item means the recommendation answer has landed. Items that are not
        // HomeBean.Data are filtered out before the ids are compared.
        waitUntil { (grid.adapter as BaseQuickAdapter<*, *>).data.size > 1 }
        val recommended = (grid.adapter as BaseQuickAdapter<*, *>).data.filterIsInstance<HomeBean.Data>().map { it.id }
        // The expected ids are the same ids, in the same order, as the server's recommended goods.
        assertEquals(server.db.goods.values.filter { it.recommend }.map { it.id }, recommended)
        // Opening goods 1 once while logged in records exactly one footprint for this user.
        assertEquals(listOf(1), server.db.foots.filter { it.userId == user.id }.map { it.goods.id })

        // The shop button passes the goods' shop, 1, as shopId.
        activity.findViewById<View>(R.id.tv_go_shop_2).performClick()
        val shop = shadowOf(activity).nextStartedActivity
        assertEquals(ShopActivity::class.java.name, shop.component!!.className)
        assertEquals(1, shop.getIntExtra("shopId", 0))
    }

    @Test
    fun missingGoodIdToastsAndFinishes() {
        backend()
        for (type in listOf(GoodsDetailActivity::class.java, EvaluationListActivity::class.java)) {
            // finish() in onCreate: Android starts and resumes it no more
            val activity = Robolectric.buildActivity(type, Intent(App.app, type).putExtra("goodId", -1)).create().get()
            // Both activities check goodId first. -1 makes them toast and finish before any
            // request is sent.
            assertEquals("信息异常，请您重试", ShadowToast.getTextOfLatestToast())
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun pickingASpecShowsItsPriceAndTitle() {
        backend()
        val activity = detail(1)
        activity.header().findViewById<View>(R.id.tv_specification).performClick()
        val popup = activity.popup(SpecView::class.java)
        waitUntil { popup.all().any { it is TextView && it.text == "1.5kg" } }
        // Only the first spec row gets a value here.
        popup.text("1.5kg").performClick()
        popup.findViewById<View>(R.id.btn_confirm).performClick()   // a spec row without a value: nothing happens
        assertTrue(activity.hasPopup(SpecView::class.java))
        popup.text("礼盒装").performClick()
        // The spec text joins the title and both picked values with spaces.
        assertEquals("每日坚果礼盒 30袋装 1.5kg 礼盒装", popup.findViewById<TextView>(R.id.tv_spec).text)
        popup.findViewById<View>(R.id.btn_confirm).performClick()
        // The price switches to that of the picked spec, and confirming closes the popup.
        assertEquals("¥179.0", activity.header().findViewById<TextView>(R.id.tv_price).text)
        assertEquals("已选 （每日坚果礼盒 30袋装 1.5kg 礼盒装）", activity.header().findViewById<TextView>(R.id.tv_specification).text)
        assertTrue(!activity.hasPopup(SpecView::class.java))
    }

    @Test
    fun addToCartAndBuyNowNeedLoginAndASpec() {
        val server = backend()
        val guest = detail(1)
        // A guest is sent to AccountActivity instead of the spec popup.
        guest.findViewById<View>(R.id.tv_add_cart).performClick()
        assertEquals(AccountActivity::class.java.name, guest.startedClass())

        val user = logIn(server)
        val activity = detail(1)
        activity.findViewById<View>(R.id.tv_add_cart).performClick()
        // Add-to-cart opens the spec popup first, and the cart request goes out on confirm.
        activity.pickSpec("750g", "礼盒装")
        waitUntil { ShadowToast.getTextOfLatestToast() == "已经加入购物车" }
        val sku = server.db.goods.getValue(1).skus.first { it.specName == "750g 礼盒装" }
        // The user has exactly one cart line: the SKU whose spec name matches both picks, with
        // amount 1.
        assertEquals(listOf(sku.id to 1), server.db.cart.values.filter { it.userId == user.id }.map { it.sku.id to it.amount })

        // the spec is picked now: buy now goes straight to the order confirmation
        activity.findViewById<View>(R.id.tv_buy).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(DirectlyPurchaseActivity::class.java.name, activity.startedClass())
        // The order data reaches DirectlyPurchaseActivity as a sticky event. Its sum of 99.0 is
        // compared with a float tolerance.
        assertEquals(99.0f, EventBus.getDefault().getStickyEvent(OrderConfirmBean::class.java).sum, 0.001f)
    }

    @Test
    fun collectGoodsClaimStoreCouponAndShare() {
        Glide.tearDown()   // Glide keeps an earlier test's cache folder, outside this test app's file provider
        val server = backend()
        val guest = detail(1)
        // Both the collect tap and the coupon tap of a guest start AccountActivity. startedClass
        // consumes each start, so the second assert sees its own.
        guest.header().findViewById<View>(R.id.tv_collect).performClick()
        assertEquals(AccountActivity::class.java.name, guest.startedClass())
        guest.header().findViewById<View>(R.id.fl_collect_coupon).performClick()
        assertEquals(AccountActivity::class.java.name, guest.startedClass())

        val user = logIn(server)
        val activity = detail(1)
        val collect = activity.header().findViewById<TextView>(R.id.tv_collect)
        // Collect toggles: both the count text and the server's favourite follow each tap, 0 → 1 →
        // 0.
        collect.performClick()
        waitUntil { collect.text == "1" }
        assertEquals("收藏该商品成功", ShadowToast.getTextOfLatestToast())
        assertTrue(server.db.faved(user, "goods", 1))
        collect.performClick()
        waitUntil { collect.text == "0" }
        assertEquals("取消收藏", ShadowToast.getTextOfLatestToast())
        assertTrue(!server.db.faved(user, "goods", 1))

        activity.header().findViewById<View>(R.id.fl_collect_coupon).performClick()
        val coupons = activity.popup(CollectCouponsView::class.java)
        // The popup lists two claimable coupons, and the first one claimed is coupon 3.
        waitUntil { coupons.all().count { it is TextView && it.text == "领券" } == 2 }
        coupons.all().first { it is TextView && it.text == "领券" }.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "领取优惠券成功" }
        assertEquals(listOf(3), server.db.userCoupons.filter { it.userId == user.id }.map { it.coupon.id })

        // a code picture that cannot be fetched ends the loading popup with a word
        server.gateway["/img/"] = 502
        activity.findViewById<View>(R.id.iv_share).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "数据下载异常，请您重试" }
        // A failure must dismiss the loading popup, not leave it on screen.
        assertTrue(!activity.hasPopup(LoadingPopupView::class.java))
        server.gateway.clear()
        activity.findViewById<View>(R.id.iv_share).performClick()
        waitUntil { activity.hasPopup(ShareView::class.java) }
    }

    @Test
    fun afterASpecPickCollectAndEvaluationsActOnItsGoods() {
        val server = backend()
        val user = logIn(server)
        // Goods 4 has its own spec rows. After they are picked, collect must still act on goods 4.
        val activity = detail(4)
        activity.header().findViewById<View>(R.id.tv_specification).performClick()
        activity.pickSpec("原味", "500g")
        val collect = activity.header().findViewById<TextView>(R.id.tv_collect)
        collect.performClick()
        waitUntil { collect.text == "1" }
        assertTrue(server.db.faved(user, "goods", 4))
        collect.performClick()
        waitUntil { collect.text == "0" }
        assertTrue(!server.db.faved(user, "goods", 4))

        // tv_09 starts EvaluationListActivity. The captured intent builds it, and its title counts
        // goods 4's one evaluation.
        activity.header().findViewById<View>(R.id.tv_09).performClick()
        val list = Robolectric.buildActivity(EvaluationListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        waitUntil { list.findViewById<Toolbar>(R.id.id_toolbar).title == "商品评价（1）" }
    }

    @Test
    fun evaluationListFiltersAndLoadsMore() {
        val server = backend()
        val g = server.db.goods.getValue(1)
        // Adds eight good evaluations for goods 1 (ids 100 to 107), making twelve with the four
        // seeded.
        repeat(8) { server.db.evals += Eval(100 + it, g, 0, "买家$it", "", 5, "好评$it", 0, "750g 简装") }
        val activity = Robolectric.buildActivity(EvaluationListActivity::class.java,
            Intent(App.app, EvaluationListActivity::class.java).putExtra("goodId", 1)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter as BaseQuickAdapter<*, *>
        // The first page holds ten.
        waitUntil { adapter.data.size == 10 }
        val header = (adapter.headerLayout as ViewGroup).getChildAt(0)
        assertEquals("商品评价（12）", activity.findViewById<Toolbar>(R.id.id_toolbar).title)
        // Good ones are 2 + 8 = 10, and 10 / 12 gives 83.3%.
        assertEquals("好评10", header.findViewById<TextView>(R.id.tv_01).text)
        assertEquals("83.3%好评度", header.findViewById<TextView>(R.id.tv_04).text)
        // A failed second page is asked again and brings the last two, for 12 rows.
        adapter.failedPageIsAskedAgain(server, "/user/evaluateList")
        waitUntil { adapter.data.size == 12 }

        // Each of the other two filters narrows the list to one evaluation, matching the single
        // counts shown on the detail page.
        header.findViewById<View>(R.id.tv_03).performClick()
        waitUntil { adapter.data.size == 1 }
        assertEquals("物流太慢了，等了一周", (adapter.data[0] as GoodsEvaluation.EvaluateInfo).content)
        header.findViewById<View>(R.id.tv_02).performClick()
        waitUntil { (adapter.data.singleOrNull() as? GoodsEvaluation.EvaluateInfo)?.content == "味道还行，就是有几袋偏潮" }
    }

    @Test
    fun couponGoodsListsTheGoodsTheCouponCovers() {
        val server = backend()
        // couponId picks the coupon whose goods are listed, and the title extra becomes the
        // activity title.
        val activity = Robolectric.buildActivity(CouponGoodsActivity::class.java, Intent(App.app, CouponGoodsActivity::class.java)
            .putExtra("couponId", 3).putExtra("title", "满50减5")).setup().get()
        val adapter = activity.findViewById<RecyclerView>(R.id.recyclerView).adapter as BaseQuickAdapter<*, *>
        waitUntil { adapter.data.isNotEmpty() }
        // Coupon 3 covers goods 1, 2 and 3, in that order.
        assertEquals(listOf(1, 2, 3), adapter.data.map { (it as HomeBean.Data).id })
        assertEquals("满50减5", activity.title)
        adapter.failedPageIsAskedAgain(server, "/user/goods")
        // After the retried page, load more reaches its end.
        waitUntil { adapter.loadMoreModule.loadMoreStatus == LoadMoreStatus.End }
    }

    @Test
    fun aDetailNotLoadedOrWithoutSpecRowsTakesSpecAndCollectTaps() {
        val server = backend()
        logIn(server)
        // With the detail request failing, the header keeps its empty state.
        server.gateway["/user/goods/"] = 502
        val failed = Robolectric.buildActivity(GoodsDetailActivity::class.java,
            Intent(App.app, GoodsDetailActivity::class.java).putExtra("goodId", 1)).setup().get()
        // settle lets the failed answer land before the taps.
        settle()
        failed.header().findViewById<View>(R.id.tv_collect).performClick()   // no collect state yet: nothing happens
        failed.header().findViewById<View>(R.id.tv_specification).performClick()
        // The spec popup opens even without loaded detail data.
        assertTrue(failed.hasPopup(SpecView::class.java))

        server.gateway.clear()
        // Goods 1 without SKUs gives a popup with no spec rows, showing the goods' own price of
        // ¥89.00.
        server.db.goods.getValue(1).skus.clear()
        val noRows = detail(1)
        noRows.header().findViewById<View>(R.id.tv_specification).performClick()
        assertEquals("¥89.00", noRows.popup(SpecView::class.java).findViewById<TextView>(R.id.tv_price).text)
    }
}
