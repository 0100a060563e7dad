/*
 * Robolectric tests of ordering, payment, the order list and detail, logistics, evaluation and
 * returns, run against a stub BackendServer whose database the tests both seed and inspect
 * afterwards. setUp logs in a fresh user, drops sticky EventBus events and sets the Alipay result
 * to not paid, so every test starts from the same state. Orders are built directly in the database
 * and moved forward through the server's pay and ship hooks. Confirm screens are fed the way the
 * app feeds them, by a repository answer posted as a sticky bean before the activity is built.
 * Waits use frames, which advances the main looper's clock so posted work and worker-thread
 * answers arrive.
 */
package com.rc.ksb.order

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.TestSupport.backend
import com.rc.ksb.TestSupport.logIn
import com.rc.ksb.TestSupport.waitUntil
import com.rc.ksb.TestSupport.withText
import com.rc.ksb.bean.AddressBean
import com.rc.ksb.bean.OrderConfirmBean
import com.rc.ksb.bean.OrderDetailBean
import com.rc.ksb.ui.order.ConfirmOrderActivity
import com.rc.ksb.ui.order.DirectlyPurchaseActivity
import com.rc.ksb.ui.order.EvaluationActivity
import com.rc.ksb.ui.order.LogisticsInfoActivity
import com.rc.ksb.ui.order.OrderDetailActivity
import com.rc.ksb.ui.order.OrderStateActivity
import com.rc.ksb.ui.order.RefundInfoActivity
import com.rc.ksb.ui.order.RefundLogisticsInfoActivity
import com.rc.ksb.wxapi.WXPayEntryActivity
import com.rc.stubserver.Address
import com.rc.stubserver.BackendServer
import com.rc.stubserver.CartItem
import com.rc.stubserver.Coupon
import com.rc.stubserver.Item
import com.rc.stubserver.Order
import com.rc.stubserver.User
import com.rc.stubserver.UserCoupon
import com.tencent.mm.opensdk.modelpay.PayResp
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
import com.rc.common.app.App
import unnamed.CacheManager
import unnamed.CartRepository
import unnamed.RequestRepository
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OrderTest {
    private lateinit var server: BackendServer
    private lateinit var user: User
    /**
     * Read through server each time, so it always points at the current test's backend.
     */
    private val db get() = server.db

    @Before
    fun setUp() {
        server = backend()
        user = logIn(server)
        // Without this, a sticky OrderConfirmBean or OrderDetailBean from the previous test would
        // be read by the next screen built.
        EventBus.getDefault().removeAllStickyEvents()
        // Decides what the Alipay call answers; this test class sets it to true only in the
        // buy-now test.
        PayTask.nextResultPaid = false
    }

    /**
     * Each call stores a new address under a fresh db.next() id; its parts are joined into
     * tv_detail as "浙江省杭州市西湖区文一路1号".
     */
    private fun addAddress() = Address(db.next(), user.id, mapOf("userName" to "张三", "phone" to "13900000000",
        "province" to "浙江省", "city" to "杭州市", "area" to "西湖区", "address" to "文一路1号"), true).also { db.addresses[it.id] = it }

    /** An order of [n] x SKU [skuId], moved by the backend's hooks to [state] (10 unpaid, 20 paid, 30 shipped, 40 received). */
    private fun order(state: Int, skuId: Int = 101, n: Int = 1): Order {
        val sku = db.skus.getValue(skuId)
        // Every db.next() call returns a new id, so the order id and the number in the paymentSn
        // differ. The total is price times n, the order reuses the user's first address or creates
        // one, and it starts as wx_pay.
        val o = Order(db.next(), user.id, sku.goods.shop, "P${db.next()}", "wx_pay",
            db.addresses.values.firstOrNull { it.userId == user.id } ?: addAddress(), sku.price * n, 0.0, null)
        o.items += Item(db.next(), o, sku, n)
        db.orders[o.id] = o
        // The thresholds are cumulative: state 30 pays and then ships. State 40 is set directly,
        // without a backend hook.
        if (state >= 20) server.pay(o.paymentSn)
        if (state >= 30) server.ship(o.id)
        if (state >= 40) o.state = 40
        return o
    }

    /** The answer of one repository call, as a screen's observer gets it. */
    private fun answer(live: LiveData<Result<String>>): String {
        var r: Result<String>? = null
        live.observeForever { r = it }
        waitUntil { r != null }
        // A Result other than Success makes this cast fail, so a refused repository call fails the
        // test here.
        return (r as Result.Success).data
    }

    /** Runs the main looper with the clock moving, so layout passes and posted work happen. */
    private fun frames(until: () -> Boolean) = waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); until() }

    private fun toast(text: String) = frames { ShadowToast.getTextOfLatestToast() == text }

    /** The popup shown last on top of [a] (a loading popup aside). */
    private fun popup(a: Activity): View {
        val content = a.findViewById<ViewGroup>(android.R.id.content)
        // Searches from the topmost child downwards; if no popup is present, first throws, which
        // the refund test catches with runCatching to wait until one appears.
        return (content.childCount - 1 downTo 0).map { content.getChildAt(it) }.first { it is BasePopupView && it !is LoadingPopupView }
    }

    private fun click(root: View, id: Int) = root.findViewById<View>(id).performClick()

    /** The next screen [a] starts (worker-thread answers included). */
    private fun started(a: Activity): Intent {
        // Peeks without consuming so it can poll, then takes the intent so the next call sees the
        // one after it.
        frames { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }

    /** The row view at adapter position [pos] of [rv], once laid out. */
    private fun row(rv: RecyclerView, pos: Int): View {
        // Scrolls first so that off-screen positions get a view holder; the holder appears only
        // after a layout frame.
        rv.scrollToPosition(pos)
        frames { rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /** A view of [a] by id, also in its list's header and footer while they are not laid out. */
    private fun find(a: Activity, id: Int): View = a.findViewById(id) ?: (a.findViewById<RecyclerView>(R.id.recyclerView).adapter as BaseQuickAdapter<*, *>)
        .let { listOfNotNull(it.headerLayout, it.footerLayout) }.firstNotNullOf { it.findViewById(id) }

    private fun text(a: Activity, id: Int) = (find(a, id) as TextView).text.toString()

    private fun click(a: Activity, id: Int) = find(a, id).performClick()

    /** The cart's settle step: buyStep1 of the ticked rows through the cart's repository, posted sticky, then the confirm screen. */
    private fun confirmFromCart(vararg rows: Pair<Int, Int>): ConfirmOrderActivity {
        // Each row is inserted into db.cart under a fresh id and becomes an "id|amount" entry in
        // the comma-joined cart_id.
        val cart = rows.map { (sku, n) -> CartItem(db.next(), user.id, db.skus.getValue(sku), n).also { db.cart[it.id] = it } }
        val bean = answer(RequestRepository().confirmOrder(ArrayMap<String, Any>().apply {
            put("cart_id", cart.joinToString(",") { "${it.id}|${it.amount}" }); put("if_cart", 1)
        }))
        // ConfirmOrderActivity is built without extras, so it depends on reading this sticky bean.
        EventBus.getDefault().postSticky(Gson().fromJson(bean, OrderConfirmBean::class.java))
        return Robolectric.buildActivity(ConfirmOrderActivity::class.java).setup().get()
    }

    private fun detail(orderId: Int) =
        Robolectric.buildActivity(OrderDetailActivity::class.java, Intent().putExtra("orderId", orderId)).setup()

    private fun title(a: Activity) = a.findViewById<Toolbar>(R.id.id_toolbar).title?.toString()

    /**
     * The resumed fragment is the tab currently shown.
     */
    private fun orderList(a: OrderStateActivity): RecyclerView =
        a.supportFragmentManager.fragments.first { it.isResumed }.requireView().findViewById(R.id.recyclerView)

    @Test
    fun confirmOrderFromTheCartWithCouponAndAlipayEndsNotPaid() {
        addAddress()
        db.userCoupons += UserCoupon(db.coupons.getValue(3), user.id)
        val a = confirmFromCart(101 to 1, 201 to 2)
        // Three pieces: one of SKU 101 plus two of SKU 201.
        assertEquals("共3件", text(a, R.id.tv_count))
        assertEquals("张三", text(a, R.id.tv_name))
        assertEquals("￥168.8", text(a, R.id.tv_total_money))

        click(a, R.id.fl_coupon)
        val coupons = popup(a).findViewById<RecyclerView>(R.id.recyclerView)
        row(coupons, 0).findViewById<View>(R.id.tv_collect).performClick()
        // Coupon 3 takes 5 off: 168.8 becomes 163.8.
        assertEquals("￥163.8", text(a, R.id.tv_total_money))

        click(a, R.id.tv_type)
        // fl_01 in the pay-type popup selects Alipay.
        click(popup(a), R.id.fl_01)
        assertEquals("支付宝支付", text(a, R.id.tv_pay_type))
        click(a, R.id.btn_confirm)

        // the Alipay stand-in answers not paid: the result screen is told so and this screen closes
        val next = started(a)
        assertEquals(WXPayEntryActivity::class.java.name, next.component!!.className)
        assertFalse(next.getBooleanExtra("result", true))
        assertTrue(a.isFinishing)
        val o = db.orders.values.single()
        assertEquals("ali_pay", o.paymentCode)
        assertEquals(163.8, o.total, 0.001)
        // The order is stored with the coupon's total and remains unpaid (state 10), and the
        // ticked cart rows are removed.
        assertEquals(10, o.state)
        assertTrue(db.cart.isEmpty())
        val result = Robolectric.buildActivity(WXPayEntryActivity::class.java, next).setup().get()
        assertEquals("支付失败", text(result, R.id.tv_result))
    }

    @Test
    fun confirmOrderWithoutAddressIsRefusedAndWeChatPayNeedsTheWeChatApp() {
        val a = confirmFromCart(301 to 1)
        // tv_tips shows while no address exists; the confirm press is refused and no order is
        // stored.
        assertEquals(View.VISIBLE, find(a, R.id.tv_tips).visibility)
        click(a, R.id.btn_confirm)
        toast("请选择收货地址")
        assertTrue(db.orders.isEmpty())

        // an address picked in the address list comes back by EventBus
        val picked = Gson().fromJson(Gson().toJson(db.addressView(addAddress())), AddressBean::class.java)
        // A plain post rather than a sticky one: the screen is already open and receives it
        // directly.
        EventBus.getDefault().post(picked)
        assertEquals("浙江省杭州市西湖区文一路1号", text(a, R.id.tv_detail))
        // the pay type left as it opens: WeChat, whose app is not installed here
        click(a, R.id.btn_confirm)
        toast("您还未安装微信客户端")
        // The order is still created as wx_pay before the missing WeChat app is reported, and the
        // screen closes.
        assertEquals("wx_pay", db.orders.values.single().paymentCode)
        assertTrue(a.isFinishing)
    }

    @Test
    fun buyNowChangesTheQuantityAndAlipayAnswersPaid() {
        addAddress()
        val coupon75 = Coupon(9, 1, 10, 75, 100, 0, "2024-01-01 00:00:00", "2099-12-31 23:59:59", false, emptyList())
        db.userCoupons += listOf(db.coupons.getValue(3), coupon75).map { UserCoupon(it, user.id) }
        // what the goods page's buy-now posts: buyStep1 of one SKU
        val bean = answer(CartRepository().confirmOrder(ArrayMap<String, Any>().apply {
            put("cart_id", "201|1"); put("if_cart", "0"); put("store_id", 1)
        }))
        EventBus.getDefault().postSticky(Gson().fromJson(bean, OrderConfirmBean::class.java))
        val a = Robolectric.buildActivity(DirectlyPurchaseActivity::class.java).setup().get()
        assertEquals("盐焗腰果 500g", text(a, R.id.tv_text))
        assertEquals("￥39.9", text(a, R.id.tv_total_money))
        click(a, R.id.iv_add)
        // One unit is 39.9, so two come to 79.8.
        frames { text(a, R.id.tv_total_money) == "￥79.8" }
        assertEquals("2", text(a, R.id.tv_num))
        // 满50减5 applied, then 满75减10: its minimum lies between the discounted and the full total
        click(a, R.id.fl_coupon)
        row(popup(a).findViewById(R.id.recyclerView), 0).findViewById<View>(R.id.tv_collect).performClick()
        // The coupon at row 0 takes 5 off 79.8, giving 74.8; the one at row 1 replaces it and
        // takes 10 off, giving 69.8.
        assertEquals("￥74.8", text(a, R.id.tv_total_money))
        click(a, R.id.fl_coupon)
        row(popup(a).findViewById(R.id.recyclerView), 1).findViewById<View>(R.id.tv_collect).performClick()
        assertEquals("￥69.8", text(a, R.id.tv_total_money))
        // one less: below its minimum the coupon is dropped, and stays dropped at two again
        click(a, R.id.iv_cut)
        // At one unit 39.9 is below 75, so the total returns to the plain price and no coupon
        // remains.
        frames { text(a, R.id.tv_total_money) == "￥39.9" }
        click(a, R.id.iv_add)
        frames { text(a, R.id.tv_total_money) == "￥79.8" }

        click(a, R.id.tv_pay_type)
        click(popup(a), R.id.fl_01)
        PayTask.nextResultPaid = true
        click(a, R.id.btn_commit)
        val next = started(a)
        assertTrue(next.getBooleanExtra("result", false))
        val o = db.orders.values.single()
        assertEquals("ali_pay", o.paymentCode)
        assertEquals(2, o.items.single().amount)
        assertEquals(null, o.coupon)
        // The order keeps quantity 2, has no coupon and totals 2 times 39.9.
        assertEquals(79.8, o.total, 0.001)
        val result = Robolectric.buildActivity(WXPayEntryActivity::class.java, next).setup().get()
        assertEquals("支付成功", text(result, R.id.tv_result))
    }

    @Test
    fun weChatPayFromTheOrderDetailIsAnsweredOnThePayResultScreen() {
        val o = order(10)
        val controller = detail(o.id)
        val a = controller.get()
        frames { title(a) == "未付款" }
        // On an unpaid order tv_evaluation acts as the pay button; fl_02 selects WeChat.
        click(a, R.id.tv_evaluation)
        click(popup(a), R.id.fl_02)
        toast("您还未安装微信客户端")

        // WeChat pays: its server tells the shop, its app hands the PayResp to WXPayEntryActivity
        server.pay(o.paymentSn)
        // Built without an intent, so only onResp decides the shown result: errCode 0 shows
        // success, -2 shows failure.
        val result = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        result.onResp(PayResp().apply { errCode = 0 })
        assertEquals("支付成功", text(result, R.id.tv_result))
        result.onResp(PayResp().apply { errCode = -2 })
        assertEquals("支付失败", text(result, R.id.tv_result))

        // Pausing and resuming reloads the detail, which now reads the order the server marked
        // paid.
        controller.pause().resume()
        frames { title(a) == "已付款" }
    }

    @Test
    fun orderListPagesCancelsAndPays() {
        // Twelve unpaid orders, more than the first page holds.
        val orders = (1..12).map { order(10) }
        val a = Robolectric.buildActivity(OrderStateActivity::class.java, Intent().putExtra("index", 1)).setup().get()
        val rv = orderList(a)
        val adapter = rv.adapter as BaseQuickAdapter<*, *>
        // The first page holds 10; reaching the last row loads the remaining 2.
        frames { adapter.data.size == 10 }
        // scrolling to the end loads the next page
        row(rv, adapter.itemCount - 1)
        frames { adapter.data.size == 12 }

        assertEquals("待付款", text(row(rv, 0), R.id.tv_state))
        click(row(rv, 0), R.id.tv_item_1)
        toast("取消订单成功")
        // Row 0 is the newest order, so cancelling it sets the last created order to state 0 and
        // removes it from the list.
        assertEquals(0, orders.last().state)
        frames { adapter.data.none { (it as OrderDetailBean).id == orders.last().id } }

        click(row(rv, 0), R.id.tv_item_2)
        click(popup(a), R.id.fl_01)
        // Paying with Alipay reports not paid, because setUp left the flag false.
        assertFalse(started(a).getBooleanExtra("result", true))
    }

    @Test
    fun orderListConfirmsReceiptAndOpensLogisticsAndEvaluation() {
        val o = order(30)
        val a = Robolectric.buildActivity(OrderStateActivity::class.java, Intent().putExtra("index", 3)).setup().get()
        var rv = orderList(a)
        frames { (rv.adapter as BaseQuickAdapter<*, *>).data.size == 1 }
        // On a shipped order tv_item_1 opens logistics for that order's id.
        click(row(rv, 0), R.id.tv_item_1)
        val logistics = started(a)
        assertEquals(LogisticsInfoActivity::class.java.name, logistics.component!!.className)
        assertEquals(o.id, logistics.getIntExtra("orderId", 0))

        click(row(rv, 0), R.id.tv_item_2)
        popup(a).withText("确定")!!.performClick()
        toast("确认收货成功")
        // Confirming receipt moves the order to 40, so it leaves this tab and appears under the
        // evaluation tab.
        assertEquals(40, o.state)

        a.findViewById<TabLayout>(R.id.tabLayout).getTabAt(4)!!.select()
        frames { a.supportFragmentManager.fragments.any { it.isResumed && it.arguments?.getString("title") == "待评价" } }
        rv = orderList(a)
        frames { (rv.adapter as BaseQuickAdapter<*, *>).data.size == 1 }
        assertEquals("前往评价", text(row(rv, 0), R.id.tv_item_2))
        click(row(rv, 0), R.id.tv_item_2)
        assertEquals(EvaluationActivity::class.java.name, started(a).component!!.className)
        // The evaluation screen reads the order from this sticky bean, so its id must be this
        // order's.
        assertEquals(o.id, EventBus.getDefault().getStickyEvent(OrderDetailBean::class.java).id)
    }

    @Test
    fun orderDetailShowsTheOrderCancelsItAndConfirmsReceipt() {
        val unpaid = order(10)
        var a: Activity = detail(unpaid.id).get()
        frames { title(a) == "未付款" }
        val footer = (a.findViewById<RecyclerView>(R.id.recyclerView).adapter as BaseQuickAdapter<*, *>).footerLayout!!
        // 89.0 is one unit of SKU 101, the default order() builds.
        assertEquals("￥89.0", text(footer, R.id.tv_order_money))
        assertEquals("微信支付", text(footer, R.id.tv_pay_type))
        assertEquals("未支付", text(footer, R.id.tv_pay_time))
        click(a, R.id.tv_delete)
        toast("订单已取消")
        frames { title(a) == "已取消" }
        // Cancelling sets the order's state to 0 and the title changes to match.
        assertEquals(0, unpaid.state)

        a = detail(order(30).id).get()
        frames { title(a) == "已发货" }
        click(a, R.id.tv_evaluation)
        popup(a).withText("确定")!!.performClick()
        toast("确认收货成功")
        frames { title(a) == "已收货" }
        assertEquals("立即评价", text(a, R.id.tv_evaluation))
        click(a, R.id.tv_evaluation)
        assertEquals(EvaluationActivity::class.java.name, started(a).component!!.className)

        // no order id: a toast and the screen closes
        assertTrue(Robolectric.buildActivity(OrderDetailActivity::class.java).create().get().isFinishing)
        toast("数据异常，请您重试！")
    }

    @Test
    fun logisticsShowsTheShipmentAndCopiesItsNumber() {
        val o = order(30)
        val a = Robolectric.buildActivity(LogisticsInfoActivity::class.java, Intent().putExtra("orderId", o.id)).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        // One row for the order's single shipment.
        frames { rv.adapter!!.itemCount == 1 }
        val item = row(rv, 0)
        assertEquals("顺丰速运", text(item, R.id.tv_01))
        assertEquals(o.shippingCode, text(item, R.id.tv_number))
        frames { text(item, R.id.tv_current).contains("已发货") }
        click(item, R.id.tv_number)
        toast("已复制")
        // Tapping the number copies shippingCode to the clipboard and shows a toast.
        assertEquals(o.shippingCode, (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun evaluationSendsStarsTextAndAnonymityAndRefusesLongText() {
        val o = order(40)
        // what the order list's 前往评价 posts
        EventBus.getDefault().postSticky(Gson().fromJson(Gson().toJson(db.orderView(o)), OrderDetailBean::class.java))
        val a = Robolectric.buildActivity(EvaluationActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        val item = row(rv, 0)
        val stars = item.findViewById<RatingBar>(R.id.ratingBar)
        stars.rating = 0f
        // The bar does not go below 1, and each value sets its own tv_desc text.
        assertEquals(1f, stars.rating)
        assertEquals("很差", text(item, R.id.tv_desc))
        stars.rating = 3f
        assertEquals("一般", text(item, R.id.tv_desc))
        item.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        val input = item.findViewById<EditText>(R.id.et_input)
        input.setText("好".repeat(101))
        // The counter also shows lengths over the limit; submitting at 101 is refused and the
        // order stays unevaluated.
        assertEquals("101/100", text(item, R.id.tv_count))
        click(a, R.id.tv_submit)
        assertEquals("内容不能超过100字", ShadowToast.getTextOfLatestToast())
        assertEquals(0, o.evaluated)

        input.setText("坚果很新鲜")
        (rv.adapter as BaseQuickAdapter<*, *>).footerLayout!!.findViewById<RatingBar>(R.id.ratingBar2).rating = 4f
        click(a, R.id.tv_submit)
        frames { a.isFinishing }
        val e = db.evals.last()
        // Item score 3 and anonymous 1, from the ticked checkbox.
        assertEquals(listOf(3, 1), listOf(e.scores, e.anonymous))
        assertEquals("坚果很新鲜", e.content)
        assertEquals(Triple(o.shop.id, 5, 4), db.shopRates.last())
        assertEquals(1, o.evaluated)
    }

    @Test
    fun evaluationOfAnOrderLongerThanTheScreenSendsEveryGoods() {
        val o = order(40)
        // Five goods in total, more rows than the screen shows at once.
        o.items += listOf(102, 103, 201, 202).map { Item(db.next(), o, db.skus.getValue(it), 1) }
        EventBus.getDefault().postSticky(Gson().fromJson(Gson().toJson(db.orderView(o)), OrderDetailBean::class.java))
        val a = Robolectric.buildActivity(EvaluationActivity::class.java).setup().get()
        click(a, R.id.tv_submit)
        frames { a.isFinishing }
        // Every item is evaluated in order, including rows that were never laid out, even though
        // nothing was rated.
        assertEquals(o.items.map { it.id }, db.evals.filter { it.orderId == o.id }.map { it.itemId })
    }

    @Test
    fun returnIsAppliedWithAReasonAnsweredAndTheGoodsSentBack() {
        val o = order(30)
        val controller = detail(o.id)
        val a = controller.get()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        frames { title(a) == "已发货" }
        // Row 1 is the first goods row, below the header row 0.
        assertEquals("退货", text(row(rv, 1), R.id.tv_03))
        click(row(rv, 1), R.id.tv_03)
        val apply = popup(a)
        assertEquals("退货原因", text(apply, R.id.tv_text))
        click(apply, R.id.tv_submit)
        assertEquals("请选择退款原因", ShadowToast.getTextOfLatestToast())
        assertTrue(db.refunds.isEmpty())
        // Spinner position 2 is stored as reasonId 3, with refund type 2 for a return.
        apply.findViewById<Spinner>(R.id.spinner).setSelection(2)
        click(apply, R.id.tv_submit)
        toast("提交申请成功")
        val refund = db.refunds.values.single()
        assertEquals(listOf(2, 3), listOf(refund.type, refund.reasonId))
        frames { text(row(rv, 1), R.id.tv_03) == "退货申请中" }

        // the shop agrees: the buyer sends the goods back to the shop's address
        server.answerRefund(refund.id, true)
        // The resume reloads the detail, which now shows the shop's agreement.
        controller.pause().resume()
        frames { text(row(rv, 1), R.id.tv_03).startsWith("商家同意退货") }
        click(row(rv, 1), R.id.tv_03)
        val info = Robolectric.buildActivity(RefundInfoActivity::class.java, started(a)).setup().get()
        frames { text(info, R.id.tv_state) == "处理中" }
        assertEquals("等待您发货", text(row(info.findViewById(R.id.recyclerView), 1), R.id.tv_content))
        // The shop's return address pops up by itself once the info has loaded; tv_01 in it starts
        // the send-back screen.
        frames { runCatching { popup(info) }.isSuccess }
        assertTrue(text(popup(info), R.id.tv_address).contains("王经理"))
        click(popup(info), R.id.tv_01)

        // the express list not loaded: submit asks for a company
        server.gateway["/expressList"] = 502
        CacheManager.get(App.app).remove("expressList")
        val early = Robolectric.buildActivity(RefundLogisticsInfoActivity::class.java, Intent().putExtra("refundId", refund.id)).setup().get()
        toast("数据异常请，请稍后再试！")
        click(early, R.id.btn_submit)
        assertEquals("请您选择快递公司", ShadowToast.getTextOfLatestToast())
        // Clears the failure so the next screen's request succeeds.
        server.gateway.clear()

        val send = Robolectric.buildActivity(RefundLogisticsInfoActivity::class.java, started(info)).setup().get()
        val spinner = send.findViewById<Spinner>(R.id.spinner)
        frames { spinner.adapter != null }   // asked for again: the failed list was not kept
        // Four entries; position 1 is stored as expressId 2.
        assertEquals(4, spinner.adapter.count)
        spinner.setSelection(1)
        click(send, R.id.btn_submit)
        // An empty tracking number is reported as an error on the field, not as a toast.
        assertEquals("快递单号不能为空", send.findViewById<EditText>(R.id.et_02).error?.toString())
        send.findViewById<EditText>(R.id.et_02).setText("ZT2024001")
        click(send, R.id.btn_submit)
        toast("提交发货成功")
        assertTrue(send.isFinishing)
        // Submitting stores the tracking number and express id and sets goodsState to 2.
        assertEquals(listOf("ZT2024001", 2, 2), listOf(refund.invoiceNo, refund.expressId, refund.goodsState))
    }
}
