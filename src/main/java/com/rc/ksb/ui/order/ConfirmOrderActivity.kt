/*
 * Runs the order-confirmation screen, from showing the goods to starting payment. A sticky
 * OrderConfirmBean event fills the goods list, count, total and address. Header taps choose an
 * address or pay type and the footer chooses a coupon. Confirm sends the order through
 * GoodsViewModel. The submit result either goes straight to WXPayEntryActivity when nothing is
 * owed, or requests payment data: loadRelated for WeChat (payType 1), otherwise loadStock for
 * Alipay. Each LiveData observer dismisses the shared loadingView before acting. Alipay results
 * come back through payHandler.
 */
package com.rc.ksb.ui.order

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.collection.ArrayMap
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.AddressBean
import com.rc.ksb.bean.CouponBean
import com.rc.ksb.bean.OrderConfirmBean
import com.rc.ksb.bean.PayResult
import com.rc.ksb.bean.WxPayBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.address.AddressListActivity
import com.rc.ksb.ui.goods.GoodsViewModel
import com.rc.ksb.ui.order.adapter.ConfirmOrderAdapter
import com.rc.ksb.ui.order.widget.ChoosePayTypeView
import com.rc.ksb.ui.shop.CollectCouponsView
import com.rc.ksb.wxapi.WXPayEntryActivity
import java.math.BigDecimal
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import unnamed.AliPayHelper
import unnamed.WxPayHelper
import unnamed.Logger
import unnamed.StatusBarUtils2

/**
 * Holds the order state in four fields filled by events and popups, and reads them all when
 * confirm is tapped. The header and footer views live inside the adapter and are found again each
 * time through headerLayout and footerLayout.
 */
class ConfirmOrderActivity : BaseActivity(), View.OnClickListener {
    /**
     * 0 selects Alipay and 1 selects WeChat; it starts at 1. It decides both the payment_code sent
     * and which payment request follows the submit.
     */
    private var payType = 1
    /**
     * 0 means no coupon, and coupon_id is only sent when this is above 0.
     */
    private var couponId = 0
    /**
     * Set from the sticky bean's address or a later AddressBean event. It is sent as address_id
     * even while it is still 0.
     */
    private var addressId = 0
    private lateinit var loadingView: LoadingPopupView
    private lateinit var adapter: ConfirmOrderAdapter
    private lateinit var viewModel: GoodsViewModel
    /**
     * Set only by the sticky OrderConfirmBean event, so the coupon and confirm taps need that
     * event to have arrived first.
     */
    private lateinit var confirmBean: OrderConfirmBean

    /**
     * Receives the Alipay outcome under code 100, the same code passed to AliPayHelper.pay. Either
     * outcome opens WXPayEntryActivity with a boolean "result" extra and closes this screen.
     */
    private val payHandler: Handler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when (msg?.what) {
                100 -> {
                    val payResult = PayResult(msg!!.obj as Map<String, String>)
                    val resultStatus = payResult.resultStatus
                    // Only the status string "9000" counts as success; any other status, including
                    // null, takes the failure branch.
                    if (TextUtils.equals("9000", resultStatus)) {
                        // 支付成功
                        val intent = Intent(this@ConfirmOrderActivity, WXPayEntryActivity::class.java)
                        intent.putExtra("result", true)
                        startActivity(intent)
                        finish()
                    } else {
                        val intent = Intent(this@ConfirmOrderActivity, WXPayEntryActivity::class.java)
                        intent.putExtra("result", false)
                        startActivity(intent)
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Order matters here: the adapter and its header are created before observeViewModel, because
     * that method looks up the header and skips all observers if it is missing.
     */
    private fun initView() {
        findViewById<Toolbar>(R.id.id_toolbar).setNavigationOnClickListener {
            finish()
        }
        StatusBarUtils2.initToolbar(this, "订单确认", findViewById<Toolbar>(R.id.id_toolbar))
        adapter = ConfirmOrderAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter.addHeaderView(createHeaderView())
        adapter.addFooterView(createFooterView())
        observeViewModel()
    }

    /**
     * Values other than 0 and 1 change nothing, so payType keeps its old value. A null view is
     * ignored. Index 2 of compoundDrawables is the right drawable, which is kept as the end
     * drawable while the start icon changes.
     */
    private fun updatePayType(view: TextView?, payType: Int) {
        if (view != null) {
            when (payType) {
                0 -> {
                    this.payType = payType
                    view.text = "支付宝支付"
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(view, ContextCompat.getDrawable(this, R.drawable.ic_ali), null, view.compoundDrawables[2], null)
                }
                1 -> {
                    this.payType = payType
                    view.text = "微信支付"
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(view, ContextCompat.getDrawable(this, R.drawable.ic_wechat), null, view.compoundDrawables[2], null)
                }
            }
        }
    }

    /**
     * Registers three observers tied to this activity's lifecycle, which form a chain. The submit
     * result leads to one of two payment-data requests, and each of those results leads to its SDK
     * call.
     */
    private fun observeViewModel() {
        val header = adapter.headerLayout?.getChildAt(0)
        if (header != null) {
            val tvType = header.findViewById<TextView>(R.id.tv_type)
            tvType.setOnClickListener(this)
            // The submit response is read as JSON with optString and optInt, so a missing need_pay
            // reads as 0 and counts as nothing owed. A value that is neither 0 nor 1 only
            // dismisses the loading view.
            viewModel.getSubmitOrderResult().observe(this, Observer {
                loadingView.dismiss()
                when (it) {
                    is Result.Success -> {
                        Logger.log(it.data)
                        val jsonObject = JSONObject(it.data)
                        val paymentSn = jsonObject.optString("payment_sn")
                        val orderIds = jsonObject.optString("orderIds")
                        val needPay = jsonObject.optInt("need_pay")
                        if (needPay == 1) {
                            val params = ArrayMap<String, Any>()
                            params["payment_sn"] = paymentSn
                            params["order_id"] = orderIds
                            // Reads payType at response time, not submit time. A change made
                            // between the two would pick the other payment request.
                            if (payType == 1) {
                                loadingView.show()
                                viewModel.loadRelated(params)
                            } else {
                                loadingView.show()
                                viewModel.loadStock(params)
                            }
                        } else if (needPay == 0) {
                            val intent = Intent(this@ConfirmOrderActivity, WXPayEntryActivity::class.java)
                            intent.putExtra("result", true)
                            startActivity(intent)
                            finish()
                        }
                    }
                    is Result.Failure -> showToast(it.msg)
                    else -> {}
                }
            })
            // Passes the server string to AliPayHelper unchanged; the reply arrives later in
            // payHandler as message 100.
            viewModel.getStock().observe(this, Observer {
                loadingView.dismiss()
                when (it) {
                    is Result.Success -> {
                        AliPayHelper.pay(this, it.data, 100, payHandler)
                    }
                    is Result.Failure -> showToast(it.msg)
                    else -> {}
                }
            })
            // Maps the response onto WxPayBean with Gson and passes its six fields in order to
            // WxPayHelper. The screen then finishes without waiting for the payment outcome.
            viewModel.getRelated().observe(this, Observer {
                loadingView.dismiss()
                when (it) {
                    is Result.Success -> {
                        val wxPayBean = Gson().fromJson(it.data, WxPayBean::class.java)
                        WxPayHelper.sendPayRequest(wxPayBean.appid, wxPayBean.partnerid, wxPayBean.prepayid, wxPayBean.noncestr, wxPayBean.timestamp, wxPayBean.sign)
                        finish()
                    }
                    is Result.Failure -> showToast(it.msg)
                    else -> {}
                }
            })
        }
    }

    /**
     * The footer holds the confirm button and the coupon row. It is inflated with no parent, so
     * the adapter supplies its layout params.
     */
    private fun createFooterView(): View {
        val footerView = layoutInflater.inflate(R.layout.recycler_footer_confirm_order, null)
        val button = footerView.findViewById<Button>(R.id.btn_confirm)
        button.setOnClickListener(this)
        val flCoupon = footerView.findViewById<FrameLayout>(R.id.fl_coupon)
        flCoupon.setOnClickListener(this)
        return footerView
    }

    /**
     * Sums amount × price with BigDecimal, using price.toString() to avoid float error in the
     * product. For example, 2 × 9.9 plus 1 × 5 gives 24.8, shown as "￥24.8" in both the goods
     * price and the total. The footer must already be added, because footerLayout is
     * force-unwrapped.
     */
    private fun updateTotalPrice(data: List<OrderConfirmBean.Goods>) {
        var bigDecimal = BigDecimal(0)
        for (goods in data) {
            bigDecimal = bigDecimal.add(BigDecimal.valueOf(goods.amount.toLong()).multiply(BigDecimal(goods.price.toString())))
        }
        val footerView = adapter.footerLayout!!.getChildAt(0)
        val tvGoodsPrice = footerView.findViewById<TextView>(R.id.tv_goods_price)
        tvGoodsPrice.text = "￥${bigDecimal.toFloat()}"
        val tvTotalMoney = footerView.findViewById<TextView>(R.id.tv_total_money)
        tvTotalMoney.text = "￥${bigDecimal.toFloat()}"
    }

    /**
     * Every part of the address block (name, phone and detail) opens the same address chooser.
     */
    fun createHeaderView(): View {
        val headView = layoutInflater.inflate(R.layout.recycler_header_confirm_order, null)
        val tvName = headView.findViewById<TextView>(R.id.tv_name)
        tvName.setOnClickListener(this)
        val tvPhone = headView.findViewById<TextView>(R.id.tv_phone)
        tvPhone.setOnClickListener(this)
        val tvDetail = headView.findViewById<TextView>(R.id.tv_detail)
        tvDetail.setOnClickListener(this)
        return headView
    }

    /**
     * Dispatches taps from the header, the footer and the pay-type view by view id. Ids not listed
     * are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_name -> {
                val intent = Intent(this, AddressListActivity::class.java)
                intent.putExtra("choose", true)
                startActivity(intent)
            }
            R.id.tv_phone -> {
                val intent = Intent(this, AddressListActivity::class.java)
                intent.putExtra("choose", true)
                startActivity(intent)
            }
            R.id.tv_detail -> {
                val intent = Intent(this, AddressListActivity::class.java)
                intent.putExtra("choose", true)
                startActivity(intent)
            }
            // The popup is built fresh on each tap. Its selection goes through updatePayType,
            // which sets both the label and the payType field.
            R.id.tv_type -> {
                val builder = XPopup.Builder(this)
                builder.autoOpenSoftInput(true)
                val typeView = ChoosePayTypeView(this)
                typeView.setPayType(1)
                typeView.setListener(object : ChoosePayTypeView.PayTypeSelectListener {
                    override fun onPayTypeSelected(payType: Int) {
                        updatePayType(adapter.headerLayout!!.getChildAt(0).findViewById(R.id.tv_pay_type), payType)
                    }
                })
                builder.asCustom(typeView)
                typeView.show()
            }
            // Offers the bean's coupon_list in mode 1. Choosing a coupon recomputes the discount
            // line and the total, but not the goods price from updateTotalPrice. A null selection
            // leaves everything as it was.
            R.id.fl_coupon -> {
                val first = adapter.footerLayout?.getChildAt(0)
                val builder = XPopup.Builder(this)
                val couponView = CollectCouponsView(this)
                couponView.setMode(1)
                couponView.setCoupons(confirmBean.coupon_list)
                couponView.setOnCouponSelectListener(object : CollectCouponsView.CouponSelectListener {
                    override fun onCouponSelected(data: CouponBean?) {
                        if (null!=data){
                            // A coupon applies only when the order sum reaches its min_amount.
                            // Otherwise the code clears couponId and restores the full sum as the
                            // total.
                            if (confirmBean.sum>=data.min_amount){
                                val str = "优惠券满减"
                                val string = SpannableStringBuilder(str)
                                val length = string.length
                                string.append("  -"+data.value)
                                string.setSpan(RelativeSizeSpan(1.1f), length, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                string.setSpan(ForegroundColorSpan(Color.parseColor("#E1232E")), length, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                val tvGoodsPrice = first!!.findViewById<TextView>(R.id.tv_goods_price)
                                tvGoodsPrice.text = "￥${confirmBean.sum}"
                                val tvDiscounts = first.findViewById<TextView>(R.id.tv_discounts)
                                tvDiscounts.text = string
                                couponId =data.id
                                // Both values pass through toString so BigDecimal works on their
                                // decimal text. For example, a sum of 100 and a value of 20 leave
                                // 80, shown as "￥80.0".
                                val bigDecimal =BigDecimal(confirmBean.sum.toString())
                                val bigDecimal2 =BigDecimal(data.value.toString())
                                val subtract = bigDecimal.subtract(bigDecimal2)
                                // Clamps the total at zero when the coupon is worth more than the
                                // sum. For example, a sum of 15 with value 20 gives -5, which
                                // shows "￥0".
                                if (subtract.toFloat()<=0){
                                    val tvTotalMoney = first.findViewById<TextView>(R.id.tv_total_money)
                                    tvTotalMoney.text = "￥0"
                                }else{
                                    val tvTotalMoney = first.findViewById<TextView>(R.id.tv_total_money)
                                    tvTotalMoney.text = "￥${subtract.toFloat()}"
                                }
                            } else{
                                val tvDiscounts = first!!.findViewById<TextView>(R.id.tv_discounts)
                                tvDiscounts.text = "暂无可用优惠券"
                                // An earlier coupon no longer applies: none is sent, no discount.
                                couponId = 0
                                first.findViewById<TextView>(R.id.tv_total_money).text = "￥${confirmBean.sum}"
                            }
                        }
                    }
                })
                builder.asCustom(couponView)
                couponView.show()
            }
            // Builds the cart request from the bean's goods_list and submits it. The result is
            // handled by the submit observer.
            R.id.btn_confirm -> {
                // A visible loading view means a request is in flight, so repeated taps are
                // dropped instead of submitting again.
                if (!loadingView.isShow()) {
                    val size = confirmBean.goods_list.size
                    // Each row is [store id, goods id, amount]. Gson turns it into a nested JSON
                    // array, for example [[3,17,2]] for one row.
                    val array = Array(size) { IntArray(3) }
                    for (index in 0 until size) {
                        array[index][0] = confirmBean.goods_list[index].store.id//商铺ID
                        array[index][1] = confirmBean.goods_list[index].id//商品ID
                        array[index][2] = confirmBean.goods_list[index].amount//数量

                    }
                    val params = ArrayMap<String, Any>()
                    if (couponId>0){
                        params["coupon_id"] = couponId
                    }
                    params["address_id"] = addressId
                    params["cart_id"] = Gson().toJson(array)
                    params["payment_code"] = if (payType == 0) "ali_pay" else "wx_pay"
                    params["if_cart"] = 1
                    Logger.log(Gson().toJson(params))
                    loadingView.show()
                    viewModel.submitOrder(params)
                }
            }
        }
    }

    /**
     * loadingView and viewModel must exist before initView, since observeViewModel uses both right
     * away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_order)
        loadingView = XPopup.Builder(this).asLoading()
        WxPayHelper.initWx(this)
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(GoodsViewModel::class.java)
        initView()
    }

    /**
     * Unregisters only here, so events are received from the first onResume until the screen is
     * destroyed, including while the address list is on top.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Being sticky, this receives the last posted bean as soon as the activity registers in
     * onResume. It refills the list, the count, the totals and the address. When the address is
     * absent, only the tips view is shown and addressId keeps its value.
     */
    @Subscribe(sticky = true, priority = 1, threadMode = ThreadMode.MAIN)
    fun onEvent(bean: OrderConfirmBean) {
        confirmBean = bean
        // The cast assumes goods_list is already a mutable list, because the adapter needs a
        // MutableList.
        adapter.setNewData(bean.goods_list as MutableList<OrderConfirmBean.Goods>)
        updateGoodsCount(bean.goods_list)
        updateTotalPrice(bean.goods_list)
        val headerView = adapter.headerLayout!!.getChildAt(0)
        val address = bean.address
        if (address != null) {
            headerView.findViewById<TextView>(R.id.tv_name).text = address.userName
            headerView.findViewById<TextView>(R.id.tv_phone).text = address.phone
            headerView.findViewById<TextView>(R.id.tv_detail).text = address.province + address.city + address.area + address.address
            addressId = address.id
            headerView.findViewById<TextView>(R.id.tv_tips).visibility = View.GONE
        } else {
            headerView.findViewById<TextView>(R.id.tv_tips).visibility = View.VISIBLE
        }
    }

    /**
     * The isRegistered check keeps repeated resumes from registering twice. Registering is also
     * when the sticky bean gets delivered.
     */
    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }


    /**
     * Counts units rather than rows. For example, amounts of 2 and 3 show "共5件".
     */
    private fun updateGoodsCount(data: List<OrderConfirmBean.Goods>) {
        var goodsCount = 0
        for (goods in data) {
            goodsCount += goods.amount
        }
        val header = adapter.headerLayout!!.getChildAt(0)
        val tvCount = header.findViewById<TextView>(R.id.tv_count)
        tvCount.text = "共${goodsCount}件"
    }

    /**
     * Not sticky, so it only sees addresses posted while registered, for example one picked in
     * AddressListActivity opened with the "choose" extra. It hides the tips view and replaces the
     * shown address and addressId.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    fun onEvent(address: AddressBean) {
        val headerView = adapter.headerLayout!!.getChildAt(0)
        headerView.findViewById<TextView>(R.id.tv_tips).visibility = View.GONE
        headerView.findViewById<TextView>(R.id.tv_name).text = address.userName
        headerView.findViewById<TextView>(R.id.tv_phone).text = address.phone
        headerView.findViewById<TextView>(R.id.tv_detail).text = address.province + address.city + address.area + address.address
        addressId = address.id
    }
}
