/*
 * Runs a one-item "buy now" order confirmation screen. A sticky OrderConfirmBean from EventBus is
 * bound to the views. Quantity changes re-request the confirmation through GoodsViewModel, and its
 * LiveData result replaces orderConfirmBean and binds it again. Commit sends the address, the
 * payment code, an optional coupon and a JSON cart array. The submit result's need_pay then either
 * opens the result page or fetches Alipay or WeChat payment data; the Alipay outcome returns
 * through payHandler. State is shared through addressId, couponId, orderConfirmBean and the texts
 * of tv_price, tv_num and tv_pay_type, which later steps read back as data.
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
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.collection.ArrayMap
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.common.widget.NiceImageView
import com.rc.ksb.R
import com.rc.ksb.bean.AddressBean
import com.rc.ksb.bean.CouponBean
import com.rc.ksb.bean.OrderConfirmBean
import com.rc.ksb.bean.PayResult
import com.rc.ksb.bean.WxPayBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.address.AddressListActivity
import com.rc.ksb.ui.goods.GoodsViewModel
import com.rc.ksb.ui.order.widget.ChoosePayTypeView
import com.rc.ksb.ui.shop.CollectCouponsView
import com.rc.ksb.wxapi.WXPayEntryActivity

import java.math.BigDecimal

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import unnamed.AliPayHelper
import com.bumptech.glide.Glide
import unnamed.StatusBarUtils2
import unnamed.WxPayHelper
import unnamed.Logger

/**
 * Besides the fields below, the screen keeps its price, quantity and chosen payment type only as
 * text in views, and later calculations parse that text.
 */
class DirectlyPurchaseActivity : BaseActivity(), View.OnClickListener {
    lateinit var viewModel: GoodsViewModel
    /**
     * Stays 0 until it is taken from the confirmed order's address or from an AddressBean event,
     * and is sent as address_id on commit.
     */
    var addressId = 0
    lateinit var orderConfirmBean: OrderConfirmBean//当前的确认订单
    /**
     * Created in onCreate; it is shown before the quantity and payment requests, and every
     * observer dismisses it when a result arrives.
     */
    lateinit var loadingView: LoadingPopupView
    /**
     * 0 means no coupon. The coupon popup sets it, and it is reset to 0 when the coupon is missing
     * from a refreshed list or the minimum is not met. It is sent only when greater than 0.
     */
    var couponId: Int = 0
    /**
     * Built with the no-argument Handler constructor while the activity is being created, so it
     * uses that thread's looper; AliPayHelper.pay is given this handler and the code 100 below.
     */
    val payHandler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when (msg?.what) {
                100 -> {
                    @Suppress("UNCHECKED_CAST")
                    val payResult = PayResult(msg!!.obj as Map<String, String>)
                    // Only the status "9000" counts as success. Any other status, including null,
                    // takes the failure branch. Both branches open WXPayEntryActivity with a
                    // boolean "result" extra and close this screen.
                    if (TextUtils.equals("9000", payResult.resultStatus)) {
                        //支付成功 跳转到支付成功页面
                        val intent = Intent(this@DirectlyPurchaseActivity, WXPayEntryActivity::class.java)
                        intent.putExtra("result", true)
                        this@DirectlyPurchaseActivity.startActivity(intent)
                        finish()
                    } else {
                        //支付失败 跳转到支付结果页面
                        val intent = Intent(this@DirectlyPurchaseActivity, WXPayEntryActivity::class.java)
                        intent.putExtra("result", false)
                        this@DirectlyPurchaseActivity.startActivity(intent)
                        finish()
                    }
                }
            }
        }
    }

    //绑定数据到页面上去
    private fun initData() {
        // Runs after the sticky order event and after each confirmation result, so a coupon chosen
        // earlier is checked again against the new total.
        if (orderConfirmBean.address != null) {
            findView<TextView>(R.id.tv_name).text = orderConfirmBean.address.userName
            findView<TextView>(R.id.tv_phone).text = orderConfirmBean.address.phone
            findView<TextView>(R.id.tv_detail).text = orderConfirmBean.address.province + orderConfirmBean.address.city + orderConfirmBean.address.area + orderConfirmBean.address.address
            this.addressId = orderConfirmBean.address.id
            findView<TextView>(R.id.tv_tips).visibility = View.GONE
        } else {
            findView<TextView>(R.id.tv_tips).visibility = View.VISIBLE
        }
        // Only goods_list[0] is shown and used below, so the list is expected to hold at least one
        // entry.
        findView<TextView>(R.id.tv_shop).text = orderConfirmBean.goods_list[0].store.store_name
        findView<TextView>(R.id.tv_text).text = orderConfirmBean.goods_list[0].title
        findView<TextView>(R.id.tv_spec).text = orderConfirmBean.goods_list[0].spec_name
        findView<TextView>(R.id.tv_price).text = orderConfirmBean.goods_list[0].price.toString()
        // The price goes through a String into BigDecimal, so the multiplication works on its
        // decimal text. For example, price 12.5 and amount 3 give 37.5.
        val priceCheck: String = "" + orderConfirmBean.goods_list[0].price//价钱
        var finalMoney = (BigDecimal(priceCheck)
            .multiply(BigDecimal.valueOf(orderConfirmBean.goods_list[0]
                .amount.toLong()))).toFloat()//单价乘以数量
        //减去已选优惠券的金额
        if (couponId > 0) {
            // The coupon is matched by id against the refreshed coupon_list. With no match the
            // discount text is cleared, the coupon is not sent and the total stays undiscounted.
            val couponList = arrayListOf<CouponBean>()
            orderConfirmBean.coupon_list.forEach {
                if (couponId == it.id) {
                    couponList.add(it)
                }
            }
            if (couponList.isEmpty()) {
                findView<TextView>(R.id.tv_discounts).text = ""
                couponId = 0
            } else {
                // The first match is used. For example, 37.5 − 10 gives 27.5, while a discount of
                // 50 gives −12.5, which is clamped to 0.
                val discount = couponList[0].value
                var f = (BigDecimal(finalMoney.toString()))
                    .subtract(BigDecimal(discount.toString()))
                    .toFloat()
                if (f <= 0) {
                    f = 0F
                }
                finalMoney = f
            }
        }
        // The Float is shown with its default formatting after the ￥ sign, for example "￥27.5".
        findView<TextView>(R.id.tv_total_money).text = "￥$finalMoney"
        Glide.with(this)
            .load(orderConfirmBean.goods_list[0].image)
            .error(R.drawable.ic_vector_drawable_image_error)
            .placeholder(R.drawable.ic_vector_drawable_loading)
            .centerCrop()
            .into(findView<NiceImageView>(R.id.iv_image))

    }

    /**
     * Wires every clickable view to onClick and registers the LiveData observers, so they exist
     * before any request is sent.
     */
    fun initView() {
        findView<Toolbar>(R.id.id_toolbar).setNavigationOnClickListener {
            this@DirectlyPurchaseActivity.finish()
        }
        StatusBarUtils2.initToolbar(this, "确认订单", findView(R.id.id_toolbar))
        findView<TextView>(R.id.tv_name).setOnClickListener(this)
        findView<TextView>(R.id.tv_phone).setOnClickListener(this)
        findView<TextView>(R.id.tv_detail).setOnClickListener(this)
        findView<ImageView>(R.id.iv_add).setOnClickListener(this)
        findView<ImageView>(R.id.iv_cut).setOnClickListener(this)
        findView<Button>(R.id.btn_commit).setOnClickListener(this)
        findView<FrameLayout>(R.id.fl_coupon).setOnClickListener(this)
        findView<TextView>(R.id.tv_pay_type).setOnClickListener(this)
        findView<TextView>(R.id.tv_type).setOnClickListener(this)
        //数据的设置采用eventBus进行传入的
        observeViewModel()//监听一下
    }

    //根据支付方式显示文字和图标：0 支付宝，1 微信
    private fun setPayType(view: TextView?, payType: Int) {
        if (view != null) {
            when (payType) {
                0 -> {
                    view.text = "支付宝支付"
                    // Only the start drawable is replaced; compoundDrawables[2], the right-hand
                    // drawable, is kept as the end drawable. Payment types other than 0 and 1
                    // leave the view unchanged.
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(view,
                        ContextCompat.getDrawable(this, R.drawable.ic_ali), null, view.compoundDrawables[2], null)
                }
                1 -> {
                    view.text = "微信支付"
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(view,
                        ContextCompat.getDrawable(this, R.drawable.ic_wechat), null, view.compoundDrawables[2], null)
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Opens the address list with choose set to true; this screen takes a new address only
            // through the AddressBean subscriber below.
            R.id.tv_detail, R.id.tv_phone, R.id.tv_name -> {
                val intent = Intent(this, AddressListActivity::class.java)
                intent.putExtra("choose", true)
                startActivity(intent)
            }
            R.id.tv_pay_type, R.id.tv_type -> {
                val builder = XPopup.Builder(this)
                builder.autoOpenSoftInput(true)
                val payTypeView = ChoosePayTypeView(this)
                // The popup always opens with type 1 selected. A choice only changes tv_pay_type's
                // text, which commit and the submit observer read back.
                payTypeView.setPayType(1)
                payTypeView.setListener(object : ChoosePayTypeView.PayTypeSelectListener {
                    override fun onPayTypeSelected(payType: Int) {
                        setPayType(findView<TextView>(R.id.tv_pay_type), payType)
                    }
                })
                builder.asCustom(payTypeView)
                payTypeView.show()
            }
            // Quantity never drops below 1. For example, 3 becomes 2, while at 1 the text stays 1
            // and a confirmation request is still sent with 1.
            R.id.iv_cut -> {//减少当前的数量
                var num = findView<TextView>(R.id.tv_num).text.toString().toInt()
                if (num - 1 > 0) {
                    //那么就可以进行减少了
                    findView<TextView>(R.id.tv_num).text = (num - 1).toString()
                    num -= 1
                }
                val cartMap = ArrayMap<String, Any>()
                // cart_id is "goodsId|quantity", for example "57|2". The result reaches the
                // confirm observer, which replaces orderConfirmBean and calls initData.
                cartMap["cart_id"] = "${orderConfirmBean.goods_list[0].id}|${num}"
                cartMap["if_cart"] = "0"
                cartMap["store_id"] = orderConfirmBean.goods_list[0].store.id
                loadingView.show()
                viewModel.confirmOrder(cartMap)
            }
            // No upper limit is checked here; each tap adds 1 and asks the server to confirm the
            // order again.
            R.id.iv_add -> {//增加当前的数量
                var num = findView<TextView>(R.id.tv_num).text.toString().toInt()
                findView<TextView>(R.id.tv_num).text = (num + 1).toString()
                num += 1
                val cartMap = ArrayMap<String, Any>()
                cartMap["cart_id"] = "${orderConfirmBean.goods_list[0].id}|${num}"
                cartMap["if_cart"] = "0"
                cartMap["store_id"] = orderConfirmBean.goods_list[0].store.id
                loadingView.show()
                viewModel.confirmOrder(cartMap)
            }
            R.id.fl_coupon -> {
                val builder = XPopup.Builder(this)
                // The popup lists the coupon_list of the current orderConfirmBean; a null
                // selection is ignored.
                val couponsView = CollectCouponsView(this)
                couponsView.setMode(1)
                couponsView.setCoupons(orderConfirmBean.coupon_list)
                couponsView.setOnCouponSelectListener(object : CollectCouponsView.CouponSelectListener {
                    override fun onCouponSelected(couponInfo: CouponBean?) {
                        if (couponInfo != null) {
                            // min_amount is compared with the undiscounted total, unit price ×
                            // quantity, so a coupon applied before does not lower it.
                            val priceCheck = BigDecimal(findView<TextView>(R.id.tv_price).text.toString()).multiply(
                                    BigDecimal(findView<TextView>(R.id.tv_num).text.toString())
                            ).toFloat()
                            // For example, price 30 and quantity 2 give 60, which meets a
                            // min_amount of 50, so the coupon is applied.
                            if (priceCheck >= couponInfo.min_amount) {//达到最低使用金额
                                //当前可使用优惠券进行支付
                                val spannableStringBuilder = SpannableStringBuilder()
                                spannableStringBuilder.append("优惠券满减")//一个基准的大小值
                                // Marks where the amount starts, so both spans cover only "
                                // -value" and not the label.
                                val splitStart = spannableStringBuilder.length//设置当前的字符串的位置
                                spannableStringBuilder.append("  -${couponInfo.value}")
                                spannableStringBuilder.setSpan(
                                        RelativeSizeSpan(1.1F)
                                        , splitStart
                                        , spannableStringBuilder.length
                                        , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                spannableStringBuilder.setSpan(
                                        ForegroundColorSpan(Color.parseColor("#E1232E"))
                                        , splitStart
                                        , spannableStringBuilder.length
                                        , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                findView<TextView>(R.id.tv_discounts).text = spannableStringBuilder
                                //要绑定的当前的优惠券的对应的id，表示使用的是该优惠券进行加载的
                                couponId = couponInfo.id
                                val finalPrice = findView<TextView>(R.id.tv_price).text.toString()
                                // Works on the same undiscounted total. For example, 60 − 10 gives
                                // 50, and a result at or below 0 is shown as 0.
                                var finalPriceFloat = BigDecimal(finalPrice).multiply(
                                        BigDecimal(findView<TextView>(R.id.tv_num).text.toString())
                                ).subtract(BigDecimal(couponInfo.value.toString())).toFloat()//要减去当前的优惠券
                                finalPriceFloat = if (finalPriceFloat <= 0) 0F else finalPriceFloat
                                findView<TextView>(R.id.tv_total_money).text = "￥$finalPriceFloat"
                            } else {
                                // Below the minimum the label shows the "no coupon" text and the
                                // total returns to price × quantity.
                                findView<TextView>(R.id.tv_discounts).text = "暂无可用优惠券"
                                // An earlier coupon no longer applies: none is sent, no discount.
                                couponId = 0
                                findView<TextView>(R.id.tv_total_money).text = "￥$priceCheck"
                            }
                        }

                    }
                })
                builder.asCustom(couponsView)
                couponsView.show()

            }
            // Gathers the order parameters from the fields and view texts; the result is handled
            // by the submit observer in observeViewModel.
            R.id.btn_commit -> {//提交订单
                //构建我们的key和value
                val params = ArrayMap<String, Any>()//当前要进行的参数
                params["address_id"] = this.addressId
                // The payment code depends on the label text: only the exact Alipay label gives
                // ali_pay, and any other text, including the layout's initial one, gives wx_pay.
                if (findView<TextView>(R.id.tv_pay_type).text == "支付宝支付") {
                    params["payment_code"] = "ali_pay"
                } else {
                    params["payment_code"] = "wx_pay"
                }
                if (couponId > 0) {
                    params["coupon_id"] = couponId//绑定上去就说明选了优惠券
                }
                // A one-row array of [storeId, goodsId, quantity], which Gson writes as, for
                // example, [[3,57,2]].
                val cartInfo = arrayOf(intArrayOf(
                        /*storeId*/ orderConfirmBean.goods_list[0].store.id
                        , /*productId*/ orderConfirmBean.goods_list[0].id
                        , /*num*/ findView<TextView>(R.id.tv_num).text.toString().toInt()))
                params["cart_id"] = Gson().toJson(cartInfo)
                params["if_cart"] = 0//不是购物车
                Logger.log(cartInfo)
                Logger.log(Gson().toJson(params))
                viewModel.submitOrder(params)
            }
        }
    }

    /**
     * The order matters: the layout must be set before findView is used, and loadingView and
     * viewModel must exist before initView registers observers that use both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_directly_purchase)
        //注册微信的一样
        WxPayHelper.initWx(this)
        //初始化popup加载器
        loadingView = XPopup.Builder(this).asLoading()
        //进行监听
        viewModel = ViewModelProviders.of(this, ViewModelFactory())
            .get(GoodsViewModel::class.java)
        initView()
    }

    override fun onResume() {
        super.onResume()
        // The isRegistered check stops a second register call on later resumes, which EventBus
        // would reject. Registering delivers any sticky OrderConfirmBean at once.
        if (!EventBus.getDefault().isRegistered(this)) {
            //开启EventBus的注册
            EventBus.getDefault().register(this);
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering happens only here, so events are still received while the screen is paused
        // or stopped.
        if (EventBus.getDefault().isRegistered(this)) {
            //取消EventBus的注册
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Being sticky, it receives the last posted OrderConfirmBean even if it was posted before this
     * screen registered, and also any later posts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(orderConfirmBean: OrderConfirmBean) {
        //立即绑定我们的数据
        this.orderConfirmBean = orderConfirmBean
        initData() //绑定当前的数据啊
    }

    /**
     * Updates the address views and addressId directly without a new confirmation request, so the
     * totals and coupons stay as they were.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)//优先级是1
    fun onEvent(addressBean: AddressBean) {
        //修改我们的地址
        findView<TextView>(R.id.tv_tips).visibility = View.GONE
        findView<TextView>(R.id.tv_name).text = addressBean.userName//绑定用户名
        findView<TextView>(R.id.tv_phone).text = addressBean.phone//绑定用户的电话
        findView<TextView>(R.id.tv_detail).text = addressBean.province +
                addressBean.city + addressBean.area + addressBean.address
        addressId = addressBean.id
    }

    /**
     * Caches views by id so findViewById runs once per id; an id that returns null is looked up
     * again on every call.
     */
    var viewCacheMap: HashMap<Int, View>? = null
    fun <T : View> DirectlyPurchaseActivity.findView(id: Int): T {
        if (viewCacheMap == null) viewCacheMap = HashMap()
        if (viewCacheMap!![id] == null) {
            viewCacheMap!![id] = findViewById<T>(id)
        }
        @Suppress("UNCHECKED_CAST")
        return viewCacheMap!![id] as T
    }




    /**
     * 当调用入该界面的时候直接进行调用
     */
    fun observeViewModel() {
        // The submit result gives payment_sn, orderIds and need_pay. need_pay 1 fetches payment
        // data for the selected label, and 0 opens the success page. optInt returns 0 when
        // need_pay is missing, so a missing value also counts as paid; other values do nothing.
        viewModel.getSubmitOrderResult().observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    Logger.log(it.data)
                    val jsonObject = JSONObject(it.data)
                    val paymentSn = jsonObject.optString("payment_sn")
                    val orderIds = jsonObject.optString("orderIds")
                    val needPay = jsonObject.optInt("need_pay")
                    val params = ArrayMap<String, Any>()
                    params["payment_sn"] = paymentSn
                    params["order_id"] = orderIds
                    if (needPay == 1) {//需要支付因为可能一下子全抵扣了
                        if (findView<TextView>(R.id.tv_pay_type).text == "支付宝支付") {
                            //支付宝
                            loadingView.show()
                            viewModel.loadStock(params)
                        } else {
                            loadingView.show()
                            viewModel.loadRelated(params)
                        }
                    } else if (needPay == 0) {//表示不需要支付了就直接跳转到支付完成的页面
                        val intent = Intent(this, WXPayEntryActivity::class.java)
                        intent.putExtra("result", true)
                        startActivity(intent)
                        finish()
                    }
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })

        // The returned data is passed to AliPayHelper.pay with code 100 and payHandler, whose
        // handleMessage turns the outcome into the result page.
        viewModel.getStock().observe(this, Observer {//进行支付宝支付
            loadingView.dismiss()
            when (it) {
                is Result.Success -> AliPayHelper.pay(this, it.data, 100, payHandler)
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })

        // The data is parsed into WxPayBean and its fields are passed to
        // WxPayHelper.sendPayRequest. The screen closes right after sending, so no WeChat result
        // is handled here.
        viewModel.getRelated().observe(this, Observer {//进行微信支付
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    val wxPayBean = Gson().fromJson(it.data, WxPayBean::class.java)
                    WxPayHelper.sendPayRequest(
                            wxPayBean.appid//微信appId
                            , wxPayBean.partnerid//商户号
                            , wxPayBean.prepayid//预支付Id
                            , wxPayBean.noncestr//随机字符串
                            , wxPayBean.timestamp
                            , wxPayBean.sign)
                    finish()
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })

        // A new confirmation replaces the whole orderConfirmBean, and initData then recalculates
        // the total and checks couponId against the new coupon list.
        viewModel.getConfirmOrderResult().observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    //重新回调数据并绑定
                    orderConfirmBean = Gson().fromJson(it.data, OrderConfirmBean::class.java)
                    initData()
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })
    }
}
