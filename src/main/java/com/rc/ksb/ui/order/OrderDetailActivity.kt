/*
 * Shows one order's details for the order id passed in the launching Intent, reloading it from
 * OrderStateViewModel whenever the screen resumes and drawing it into a list adapter with two
 * header and two footer views. Observers on the view model's LiveData results drive the screen:
 * the order result fills the views and sets the bottom buttons from order_state, while cancel,
 * confirm-receipt and refund results show a toast and reload the order. The bottom buttons and the
 * row button tv_03 act on their current label, so the labels set in bindOrderDetail decide what a
 * tap does. Payment goes through AliPayHelper, with payHandler receiving the outcome, or through
 * WxPayHelper with a WxPayBean parsed from the response.
 */
package com.rc.ksb.ui.order

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.ArrayMap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.gson.Gson
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.OrderDetailBean
import com.rc.ksb.bean.PayResult
import com.rc.ksb.bean.ReasonBean
import com.rc.ksb.bean.WxPayBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.account.AccountActivity
import com.rc.ksb.ui.im.ChatActivity
import com.rc.ksb.ui.order.adapter.OrderDetailAdapter
import com.rc.ksb.ui.order.widget.ApplyRefundView
import com.rc.ksb.ui.order.widget.ChoosePayTypeView
import com.rc.ksb.wxapi.WXPayEntryActivity
import kotlinx.android.synthetic.main.activity_order_detail.*
import unnamed.AliPayHelper
import com.lxj.xpopup.interfaces.OnConfirmListener
import unnamed.UserManager2
import unnamed.WxPayHelper
import com.lxj.xpopup.XPopup
import unnamed.Logger
import org.greenrobot.eventbus.EventBus

class OrderDetailActivity : BaseActivity(), View.OnClickListener, OnItemClickListener, OnItemChildClickListener {
    /**
     * Receives the Alipay outcome; what code 100 matches the code passed to AliPayHelper.pay in
     * the refund observer. Status "9000" counts as success and anything else as failure, and both
     * open WXPayEntryActivity with a boolean "result" extra, so one screen reports the outcome of
     * both payment channels.
     */
    private val payHandler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            msg?.let {
                when (it.what) {
                    100 -> {
                        // Unchecked cast: obj must be a Map<String, String> or this throws
                        // ClassCastException.
                        val map = it.obj as Map<String, String>
                        val result = PayResult(map)
                        if (TextUtils.equals("9000", result.resultStatus)) {
                            Intent(this@OrderDetailActivity, WXPayEntryActivity::class.java).also {
                                it.putExtra("result", true)
                            }.run { startActivity(this) }
                        } else {
                            Intent(this@OrderDetailActivity, WXPayEntryActivity::class.java).also {
                                it.putExtra("result", false)
                            }.run { startActivity(this) }
                        }
                    }
                }
            }
        }
    }
    /**
     * imName, shopId and paymentSn are copied from each loaded order; tv_chat gets its listener
     * and tv_evaluation its pay label only in bindOrderDetail, so these are filled before chat or
     * payment can be tapped.
     */
    private var imName: String = ""
    private var shopId: Int = -1
    private var paymentSn: String = ""
    /**
     * 0 means the Intent had no "orderId" extra; onCreate finishes the screen in that case.
     */
    private var orderId: Int = 0
    private lateinit var viewModel: OrderStateViewModel
    private lateinit var loadingView: LoadingPopupView
    /**
     * Mirrored into adapter.orderState on every bind.
     */
    private var orderState: Int = 0
    /**
     * Last parsed order, kept so the rating screen can receive it; a failed reload keeps the
     * previous value.
     */
    private var orderDetail: OrderDetailBean? = null
    private lateinit var adapter: OrderDetailAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orderId = intent.getIntExtra("orderId", 0)
        // The return skips setContentView and all lateinit setup; because finish() is called
        // inside onCreate, the system skips onStart and onResume, so onResume never reaches the
        // uninitialised loadingView or viewModel.
        if (orderId == 0) {
            showToast("数据异常，请您重试！")
            finish()
            return
        }
        setContentView(R.layout.activity_order_detail)

        // Set up here, before the ship observer can call WxPayHelper.sendPayRequest.
        WxPayHelper.initWx(this)

        viewModel = ViewModelProviders.of(this, ViewModelFactory())
                .get(OrderStateViewModel::class.java)
        // One loading popup serves every request: each call site shows it and the matching
        // observer dismisses it.
        loadingView = XPopup.Builder(this).asLoading()
        initViews()
    }

    private fun initViews() {
        id_toolbar.setNavigationOnClickListener { finish() }

        adapter = OrderDetailAdapter().also {
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = it
            it.setOnItemClickListener(this)
            it.setOnItemChildClickListener(this)
            // Without registering tv_03 as a child click id, taps on it would not reach
            // onItemChildClick.
            it.addChildClickViewIds(R.id.tv_03)
        }
        tv_delete.setOnClickListener(this)
        tv_logistics_info.setOnClickListener(this)
        tv_evaluation.setOnClickListener(this)

        // Order matters: headers go in as address then shop, footers as price then pay info, and
        // bindOrderDetail finds them with getChildAt(0) and getChildAt(1), so swapping these calls
        // would fill the wrong views.
        layoutInflater.inflate(R.layout.recycler_header_order_detail_addresss, null).run {
            adapter.addHeaderView(this)
        }
        layoutInflater.inflate(R.layout.recycler_header_order_detail_shop, null).apply {
            adapter.addHeaderView(this)
        }

        layoutInflater.inflate(R.layout.recycler_footer_order_detail_price_info, null).apply {
            adapter.addFooterView(this)
        }
        layoutInflater.inflate(R.layout.recycler_footer_order_detail_pay_info, null).apply {
            adapter.addFooterView(this)
        }

        // Observers are attached before the first request; the order itself is first requested in
        // onResume, which runs after onCreate.
        observeViewModel()

        // Reasons load once per activity instance, unlike the order, which reloads on every
        // resume.
        viewModel.loadRefundReasons()
    }

    private fun observeViewModel() {
        // data is a JSON string parsed into OrderDetailBean and then drawn; on failure only a
        // toast is shown and the old views stay.
        viewModel.order.observe(this, Observer {
            loadingView.dismiss()
            if (it is Result.Success) {
                Logger.log(it.data)
                orderDetail = Gson().fromJson(it.data, OrderDetailBean::class.java)
                bindOrderDetail(orderDetail)
            } else if (it is Result.Failure) {
                showToast(it.msg)
            }
        })
        // Result of the cancel request sent from tv_delete via cancelOrder. On success the
        // detail is fetched again so the new state shows.
        viewModel.cancelOrderResult.observe(this, Observer {
            loadingView.dismiss()
            if (it is Result.Success) {
                showToast("订单已取消")
                loadingView.show()
                viewModel.loadOrder(orderId)
            } else if (it is Result.Failure) {
                showToast(it.msg)
            }
        })
        // Result of the confirm-receipt request sent via confirmReceive.
        viewModel.confirmReceiveResult.observe(this, Observer {
            loadingView.dismiss()
            if (it is Result.Success) {
                showToast("确认收货成功")
                loadingView.show()
                viewModel.loadOrder(orderId)
            } else if (it is Result.Failure) {
                showToast(it.msg)
            }
        })
        // No loading popup is shown for this request, so nothing is dismissed. After a non-empty
        // load, reasonTexts and reasons hold the same entries in the same order; the refund popup
        // shows the texts and the picked text is mapped back to a ReasonBean by reason_info.
        viewModel.refundReasons.observe(this, Observer {
            if (it is Result.Success) {
                reasonTexts.clear()
                if (!TextUtils.isEmpty(it.data)) {
                    // The TypeToken subclass gives Gson the full List<ReasonBean> type, which a
                    // plain class literal cannot express.
                    val beans = Gson().fromJson<List<ReasonBean>>(it.data, ReasonListTypeToken().type)
                    beans.forEach { bean ->
                        reasonTexts.add(bean.reason_info)
                    }
                    reasons.clear()
                    reasons.addAll(beans)
                }
            } else if (it is Result.Failure) {
                showToast(it.msg)
            }
        })

        viewModel.applyRefundResult.observe(this, Observer {
            loadingView.dismiss()
            if (it is Result.Success) {
                showToast("提交申请成功")
                loadingView.show()
                viewModel.loadOrder(orderId)
            } else if (it is Result.Failure) {
                showToast(it.msg)
            }
        })

        // Despite its name, this result is the Alipay order string: it goes to AliPayHelper with
        // what code 100, and the outcome comes back through payHandler.
        viewModel.refund.observe(this, Observer {
            loadingView.dismiss()
            if (it is Result.Success) {
                AliPayHelper.pay(this, it.data, 100, payHandler)
            } else if (it is Result.Failure) {
                showToast(it.msg)
            }
        })

        // This result holds the WeChat payment parameters; they are parsed into WxPayBean and
        // passed to sendPayRequest in this fixed order.
        viewModel.ship.observe(this, Observer {
            loadingView.dismiss()
            if (it is Result.Success) {
                val payBean = Gson().fromJson(it.data, WxPayBean::class.java)
                WxPayHelper.sendPayRequest(
                        payBean.appid,
                        payBean.partnerid,
                        payBean.prepayid,
                        payBean.noncestr,
                        payBean.timestamp,
                        payBean.sign)
            } else if (it is Result.Failure) {
                showToast(it.msg)
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun bindOrderDetail(orderDetail: OrderDetailBean?) {
        orderDetail?.let {
            imName = it.store.im_name
            shopId = it.store.id
            paymentSn = it.payment_sn

            // Children of the header and footer layouts are looked up by the index order set in
            // initViews.
            val headerAddress = adapter.headerLayout?.getChildAt(0)
            val headerShop = adapter.headerLayout?.getChildAt(1)
            headerAddress!!.findViewById<TextView>(R.id.tv_name).text = it.address.contact_name
            headerAddress.findViewById<TextView>(R.id.tv_phone).text = it.address.contact_phone
            headerAddress.findViewById<TextView>(R.id.tv_address).text = it.address.address
            headerShop!!.findViewById<TextView>(R.id.tv_shop).text = it.store.store_name

            orderState = it.order_state
            adapter.orderState = orderState
            // The state is set on the adapter before setNewData, so the new rows are bound with
            // the current state.
            adapter.setNewData(it.items as MutableList<OrderDetailBean.Cart>)

            val footerPriceInfo = adapter.footerLayout?.getChildAt(0)
            val footerPayInfo = adapter.footerLayout?.getChildAt(1)

            footerPayInfo!!.findViewById<TextView>(R.id.tv_orderNo).text = it.order_sn
            footerPriceInfo!!.findViewById<TextView>(R.id.tv_total_money).text = "￥${it.goods_amount}"
            // Zero or negative totals are shown as zero; for example a total of -3.5 becomes 0f
            // and displays as "￥0.0".
            val totalAmount = if (it.total_amount <= 0) 0f else it.total_amount
            footerPriceInfo.findViewById<TextView>(R.id.tv_order_money).text = "￥$totalAmount"

            // The coupon row appears only when there is a positive reduction, shown with a minus
            // sign; otherwise it is hidden, so a reload that drops the coupon hides the row again.
            if (it.reduct_price > 0) {
                footerPriceInfo.findViewById<FrameLayout>(R.id.fl_coupon).visibility = View.VISIBLE
                footerPriceInfo.findViewById<TextView>(R.id.tv_coupon).text = "-${it.reduct_price}"
            } else {
                footerPriceInfo.findViewById<FrameLayout>(R.id.fl_coupon).visibility = View.GONE
            }
            // Any payment_code other than "wx_pay", including null, is labelled as Alipay.
            if ("wx_pay" == it.payment_code) {
                footerPayInfo.findViewById<TextView>(R.id.tv_pay_type).text = "微信支付"
            } else {
                footerPayInfo.findViewById<TextView>(R.id.tv_pay_type).text = "支付宝支付"
            }
            footerPayInfo.findViewById<TextView>(R.id.tv_order_time).text = it.created_at

            // A null or empty paid_at shows the unpaid label.
            if (!it.paid_at.isNullOrEmpty()) {
                footerPayInfo.findViewById<TextView>(R.id.tv_pay_time).text = it.paid_at
            } else {
                footerPayInfo.findViewById<TextView>(R.id.tv_pay_time).text = "未支付"
            }

            // Set on every bind; it replaces the same listener, so repeated reloads do not stack
            // handlers.
            footerPayInfo.findViewById<TextView>(R.id.tv_chat).setOnClickListener(this)

            // Codes 0, 10, 20, 30 and 40 are cancelled, unpaid, paid, shipped and received, going
            // by the titles set here. Any other code changes no button, so the visibilities and
            // labels from the last bind stay.
            when (it.order_state) {
                0 -> {
                    // A cancelled order hides the status rows in the address header and the whole
                    // bottom bar ll_layout.
                    id_toolbar.title = "已取消"
                    headerAddress.findViewById<TextView>(R.id.tv_content).visibility = View.GONE
                    headerAddress.findViewById<TextView>(R.id.tv_time).visibility = View.GONE
                    headerAddress.findViewById<ImageView>(R.id.iv_03).visibility = View.GONE
                    headerAddress.findViewById<ImageView>(R.id.iv_02).visibility = View.GONE
                    headerAddress.findViewById<View>(R.id.line2).visibility = View.GONE
                    ll_layout.visibility = View.GONE
                    tv_delete.visibility = View.GONE
                    tv_evaluation.visibility = View.GONE
                    tv_logistics_info.visibility = View.GONE
                }
                10 -> {
                    id_toolbar.title = "未付款"
                    // These two labels are exactly the strings onClick matches to cancel the order
                    // and to open the payment chooser.
                    tv_delete.text = "取消订单"
                    tv_delete.visibility = View.VISIBLE

                    tv_evaluation.visibility = View.VISIBLE
                    tv_evaluation.text = "立即支付"

                    tv_logistics_info.visibility = View.GONE
                    ll_layout.visibility = View.VISIBLE
                }
                20 -> {
                    id_toolbar.title = "已付款"

                    tv_delete.visibility = View.GONE

                    tv_evaluation.visibility = View.GONE

                    tv_logistics_info.visibility = View.GONE

                    ll_layout.visibility = View.GONE

                    // A closed order always gets the closed title; otherwise, for an order with
                    // one item, that item's refund message replaces the title when it has a refund
                    // record.
                    if (it.is_close == 1) {//该笔订单已经关闭
                        id_toolbar.title = "已关闭"
                    } else if (it.items.size == 1) {
                        val allRefundStatus = it.items.filter { item -> item.item_refund != null }
                        if (allRefundStatus.isNotEmpty()) {
                            id_toolbar.title = allRefundStatus[0].item_refund?.msg
                        }
                    }
                }
                30 -> {
                    id_toolbar.title = "已发货"

                    tv_delete.visibility = View.GONE

                    // The "确认收货" label leads onClick to the confirm-receipt dialog.
                    tv_evaluation.visibility = View.VISIBLE
                    tv_evaluation.text = "确认收货"

                    ll_layout.visibility = View.VISIBLE

                    if (it.is_close == 1) {//该笔订单已经关闭
                        id_toolbar.title = "已关闭"
                    } else if (it.items.size == 1) {
                        val allRefundStatus = it.items.filter { item -> item.item_refund != null }
                        if (allRefundStatus.isNotEmpty()) {
                            id_toolbar.title = allRefundStatus[0].item_refund?.msg
                        }
                    }
                }
                40 -> {
                    id_toolbar.title = "已收货"
                    tv_delete.visibility = View.GONE
                    // The rating button shows only when refund_status and evaluation_state are
                    // both 0. The title is decided in steps: received, then rated if
                    // evaluation_state > 0, then closed or the single item's refund message, each
                    // later step overriding the earlier one.
                    if (it.refund_status == 0 && it.evaluation_state == 0) {
                        tv_evaluation.visibility = View.VISIBLE
                        tv_evaluation.text = "立即评价"
                    } else {
                        tv_evaluation.visibility = View.GONE
                    }
                    ll_layout.visibility = View.VISIBLE
                    if (it.evaluation_state > 0) {
                        id_toolbar.title = "已评价"
                    }
                    if (it.is_close == 1) {//该笔订单已经关闭
                        id_toolbar.title = "已关闭"
                    } else if (it.items.size == 1) {
                        val allRefundStatus = it.items.filter { item -> item.item_refund != null }
                        if (allRefundStatus.isNotEmpty()) {
                            id_toolbar.title = allRefundStatus[0].item_refund?.msg
                        }
                    }
                }
            }
        }
    }

    /**
     * tv_chat, tv_logistics_info and the rest are told apart by id; tv_delete and tv_evaluation
     * are then told apart by their current label.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_chat -> {
                // A user who is not logged in is sent to AccountActivity instead of the chat.
                if (UserManager2.isLoggedIn()) {
                    val intent = Intent(this, ChatActivity::class.java)
                    intent.putExtra("account", imName)
                    intent.putExtra("shopId", shopId)
                    startActivity(intent)
                } else {
                    startActivity(Intent(this, AccountActivity::class.java))
                }
            }
            R.id.tv_delete -> {
                // Only the cancel label sends a request; other labels do nothing.
                val text = (v as TextView).text.toString()
                when (text) {
                    "取消订单" -> {
                        loadingView.show()
                        viewModel.cancelOrder(orderId)
                    }
                    "删除订单" -> {

                    }
                    else -> {

                    }
                }
            }
            R.id.tv_logistics_info -> {
                Intent(this, LogisticsInfoActivity::class.java).also {
                    it.putExtra("orderId", orderId)
                    startActivity(it)
                }
            }
            R.id.tv_evaluation -> {
                val text = (v as TextView).text.toString()
                when (text) {
                    "立即评价" -> {
                        val intent = Intent(this, EvaluationActivity::class.java)
                        // orderDetail is posted sticky on EventBus before EvaluationActivity starts
                        // rather than as an Intent extra.
                        EventBus.getDefault().postSticky(orderDetail)
                        startActivity(intent)
                    }
                    "立即支付" -> {

                        // The chooser's type 0 calls loadRefund, whose result goes to Alipay; type
                        // 1 calls loadShip, whose result goes to WeChat Pay; any other value sends
                        // nothing. Both send payment_sn and order_id.
                        XPopup.Builder(this).asCustom(ChoosePayTypeView(this).also {
                            it.setListener(object : ChoosePayTypeView.PayTypeSelectListener {
                                override fun onPayTypeSelected(type: Int) {
                                    val params = ArrayMap<String, Any>()
                                    params["payment_sn"] = paymentSn
                                    params["order_id"] = orderId
                                    when (type) {
                                        0 -> {
                                            loadingView.show()
                                            viewModel.loadRefund(params)
                                        }
                                        1 -> {
                                            loadingView.show()
                                            viewModel.loadShip(params)
                                        }
                                    }

                                }
                            })
                        }).show()
                    }
                    "确认收货" -> {
                        // Receipt is confirmed only after the user accepts this dialog; cancelling
                        // it sends nothing.
                        XPopup.Builder(this)
                                .asConfirm("提示", "你确认收货吗？", object : OnConfirmListener {
                                    override fun onConfirm() {
                                        loadingView.show()
                                        viewModel.confirmReceive(orderId)
                                    }
                                })
                                .show()
                    }
                    else -> {

                    }
                }
            }
        }
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
    }

    /**
     * Filled by the refundReasons observer; until that load succeeds, the refund popup gets an
     * empty reason list.
     */
    private val reasonTexts = ArrayList<String>()
    private val reasons = ArrayList<ReasonBean>()
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The row is read from the activity's own adapter field, not the adapter argument.
        val item = this.adapter.getItem(position)
        when (view.id) {
            R.id.tv_03 -> {
                view as TextView

                // "退款" (refund) and "退货" (return) open the reason popup; any other label opens
                // RefundInfoActivity for the item's existing refund record.
                if ("退款" == view.text.toString() || "退货" == view.text.toString()) {
                    XPopup.Builder(this).asCustom(ApplyRefundView(this).also {
                        it.setTitle(view.text.toString())
                        it.setReasons(reasonTexts)
                        it.setListener(object : ApplyRefundView.ReasonSelectListener {
                            override fun onReasonSelected(text: String) {
                                // The picked text is matched against reason_info, and the id of
                                // the first match is sent as reason_id.
                                val matchingReasons = ArrayList<ReasonBean>()
                                reasons.forEach { reason ->
                                    if (text == reason.reason_info) {
                                        matchingReasons.add(reason)
                                    }
                                }

                                val params = ArrayMap<String, Any>()
                                params["order_id"] = item.order_id
                                params["goods_id"] = item.goods_id
                                params["reason_id"] = matchingReasons[0].id
                                // refund_type is 1 for a refund and 2 for a return, read again
                                // from the button label at selection time.
                                if ("退款" == view.text.toString()) {
                                    params["refund_type"] = 1
                                } else if ("退货" == view.text.toString()) {
                                    params["refund_type"] = 2
                                }
                                loadingView.show()
                                Logger.log(Gson().toJson(params))
                                viewModel.applyRefund(params)
                            }
                        })
                    }).show()
                } else {

                    // Passes the item's refund id, its goods id and the screen's order id.
                    Intent(this, RefundInfoActivity::class.java).also {
                        it.putExtra("refundId", item.item_refund?.id)
                        it.putExtra("goodsId", item.goods.id)
                        it.putExtra("orderId", orderId)
                        startActivity(it)
                    }
                }

            }
            else -> {

            }
        }
    }

    /**
     * The order reloads on every resume, so coming back from payment, rating or refund screens
     * shows the latest state.
     */
    override fun onResume() {
        super.onResume()
        loadingView.show()
        viewModel.loadOrder(orderId)
    }
}
