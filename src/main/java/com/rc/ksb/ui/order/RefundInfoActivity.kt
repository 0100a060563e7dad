/*
 * Shows the progress of one refund or return request as a status label and a short timeline list.
 * onCreate reads the refund, goods and order ids from the intent extras, then builds the list and
 * its header, requests the express company list and registers the view model observers. Each
 * onResume shows a loading popup and reloads the refund detail by refundId. The detail result is
 * parsed into a RefundBean, and showRefund maps its state codes to a label and at most one
 * timeline row. For a return that is waiting to be shipped, showRefund also requests the supplier
 * address, and that result opens a tips popup.
 */
package com.rc.ksb.ui.order

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.AddressBean
import com.rc.ksb.bean.RefundBean
import com.rc.ksb.bean.RefundItem
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.order.adapter.RefundAdapter
import com.rc.ksb.ui.order.widget.RefundTipsView
import kotlinx.android.synthetic.main.activity_refund_info.*
import unnamed.CacheManager
import unnamed.DisplayUtils
import unnamed.Logger
import com.lxj.xpopup.XPopup

class RefundInfoActivity : BaseActivity() {

    private lateinit var loadingView: LoadingPopupView
    private lateinit var viewModel: OrderStateViewModel
    private lateinit var adapter: RefundAdapter
    /**
     * Readable from outside but set only from the extras in onCreate; it stays 0 when there are no
     * extras.
     */
    var refundId: Int = 0
        private set
    private var goodsId: Int = 0
    private var orderId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refund_info)

        // Scoped to this activity, so the loads and observers below share one view model instance.
        viewModel = ViewModelProviders.of(this, ViewModelFactory())
            .get(OrderStateViewModel::class.java)

        // Created once and reused: it is shown on every resume and dismissed by the refund detail
        // observer.
        loadingView = XPopup.Builder(this).asLoading()

        val bundle = intent.extras
        if (bundle != null) {
            // A missing key reads as 0, and that 0 is still sent to loadRefundDetail in onResume.
            refundId = bundle.getInt("refundId")
            goodsId = bundle.getInt("goodsId")
            orderId = bundle.getInt("orderId")
        }

        // Runs after the ids are read, because onResume, which follows onCreate, loads the refund
        // detail by refundId.
        initViews()
    }

    /**
     * Reloads on every return to the foreground, not only the first, so the screen refreshes after
     * other screens or popups close.
     */
    override fun onResume() {
        super.onResume()
        loadingView.show()
        viewModel.loadRefundDetail(refundId)
    }

    /**
     * One list reused for every load; showRefund clears it first so a reload replaces the rows
     * instead of appending to them.
     */
    private val refundItems: ArrayList<RefundItem> = ArrayList()

    /**
     * A null bean leaves the screen unchanged. If no branch matches the codes, the list is still
     * emptied by setNewData, and tv_state keeps its previous text.
     */
    private fun showRefund(item: RefundBean?) {
        if (item != null) {
            refundItems.clear()
            tv_orderNo.text = "订单号 ${item.order.order_sn}"

            // Expects the header that initViews added to be child 0 of the header layout; the !!
            // throws if no header is present.
            val tvAddress = adapter.headerLayout?.getChildAt(0)!!
                .findViewById<TextView>(R.id.tv_address)
            tvAddress.text = "[收货地址]${item.order.address.address}"

            // refund_type 1 is a refund only and 2 is a return; any other value sets neither label
            // and leaves the list empty.
            if (item.refund_type == 1) {
                tv_back.text = "查看退款"

                // supplier_state 1 is pending, 2 is accepted and in progress, and 3 is rejected;
                // any other value adds no row.
                when (item.supplier_state) {
                    1 -> {
                        tv_state.text = "待处理"
                        refundItems.add(RefundItem(
                            item.created_at,
                            "您已申请退款",
                            "待处理"
                        ))
                    }
                    2 -> {
                        tv_state.text = "处理中"
                        when (item.refund_state) {
                            1 -> {
                                refundItems.add(RefundItem(
                                    item.updated_at,
                                    "您的申请处理中",
                                    "处理中"
                                ))
                            }
                            3 -> {
                                refundItems.add(
                                    RefundItem(
                                        item.updated_at,
                                        "您的申请打款成功",
                                        "成功"
                                    )
                                )
                                tv_state.text = "已退款"
                            }
                            else -> {
                                refundItems.add(
                                    RefundItem(
                                        item.updated_at,
                                        "您的申请打款失败",
                                        "失败"
                                    )
                                )
                                tv_state.text = "失败"
                            }
                        }
                    }
                    3 -> {
                        tv_state.text = "失败"
                        refundItems.add(RefundItem(
                            item.updated_at,
                            "您的申请已被拒绝",
                            "不通过"
                        ))
                    }
                }
            } else if (2 == item.refund_type) {
                tv_back.text = "查看退货"
                // 退货
                when (item.supplier_state) {
                    1 -> {
                        tv_state.text = "待处理"
                        refundItems.add(RefundItem(
                            item.created_at,
                            "您已申请退货",
                            "待处理"
                        ))
                    }
                    2 -> {
                        tv_state.text = "处理中"

                        // goods_state 1 to 3 each add one row under the "处理中" label; 4 hands over
                        // to refund_state; any other value adds no row.
                        when(item.goods_state){
                            1 -> {
                                refundItems.add(RefundItem(
                                    item.updated_at,
                                    "等待您发货",
                                    "待发货"
                                ))
                            }
                            2 -> {
                                refundItems.add(RefundItem(
                                    item.updated_at,
                                    "待收您邮寄的货物",
                                    "待收货"
                                ))
                            }
                            3 -> {
                                refundItems.add(RefundItem(
                                    item.updated_at,
                                    "未收到您的邮寄的货物",
                                    "异常"
                                ))
                            }
                            4 -> {
                                // For a return, 2 is failure and 3 is paid, while every other
                                // value, 1 included, shows as awaiting payment and keeps "处理中".
                                when (item.refund_state) {
                                    2 -> {
                                        refundItems.add(
                                            RefundItem(
                                                item.updated_at,
                                                "您的申请打款失败",
                                                "失败"
                                            )
                                        )
                                        tv_state.text = "失败"
                                    }
                                    3 -> {
                                        refundItems.add(
                                            RefundItem(
                                                item.updated_at,
                                                "您的申请打款成功",
                                                "成功"
                                            )
                                        )
                                        tv_state.text = "已退款"
                                    }
                                    else -> {
                                        refundItems.add(
                                            RefundItem(
                                                item.updated_at,
                                                "您的申请待打款",
                                                "待处理"
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                    3 -> {
                        tv_state.text = "失败"
                        refundItems.add(RefundItem(
                            item.updated_at,
                            "您的申请已被拒绝",
                            "不通过"
                        ))
                    }
                }
            }

            // Hands the same list instance to the adapter after each rebuild.
            adapter.setNewData(refundItems)

            // Only for an accepted return still waiting for the goods to be shipped. The supplier
            // address result then opens a tips popup built from the returned address.
            if (item.supplier_state == 2 && item.goods_state == 1 && item.refund_type == 2) {
                viewModel.loadSupplierAddress(orderId, goodsId)
            }
        }
    }

    /**
     * Called once from initViews. Each observer is bound to this activity's lifecycle.
     */
    private fun observeViewModel() {

        viewModel.refundDetail.observe(this, Observer { result ->
            loadingView.dismiss()
            when (result) {
                is Result.Success -> {
                    // The parsed bean can come back null, which showRefund then ignores.
                    showRefund(Gson().fromJson(result.data, RefundBean::class.java))
                }
                is Result.Failure -> showToast(result.msg)
                else -> {}
            }
        })

        // 加载快递公司列表
        viewModel.expressCompanies.observe(this, Observer { result ->
            when (result) {
                is Result.Success -> {
                    Logger.log(result.data)
                    // Stored under the "expressList" key for other screens to read. A failure
                    // writes nothing, so any earlier cached value stays.
                    CacheManager.get(this).put("expressList", result.data)
                }
                is Result.Failure -> {

                }
                else -> {}
            }
        })

        viewModel.supplierAddress.observe(this, Observer { result ->
            when (result) {
                is Result.Success -> {
                    // The supplier address response is parsed as an AddressBean and handed to RefundTipsView.
                    val address = Gson().fromJson(result.data, AddressBean::class.java)
                    // setAddress runs before show, so the popup opens with the supplier address
                    // already filled in.
                    val xPopup = XPopup.Builder(this)
                    val tipsView = RefundTipsView(this)
                    tipsView.setAddress(address)
                    xPopup.asCustom(tipsView)
                    tipsView.show()
                }
                is Result.Failure -> showToast(result.msg)
                else -> {}
            }
        })
    }

    /**
     * The adapter and header are set up before observeViewModel, because showRefund reads the
     * header when a detail result arrives.
     */
    private fun initViews() {

        tv_back.setOnClickListener { finish() }

        adapter = RefundAdapter()

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Inflated without a parent, so its layout params are set explicitly: full width and a
        // height of 64dp.
        @SuppressLint("InflateParams")
        val headerView = layoutInflater.inflate(R.layout.recycler_header_refund, null).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(this@RefundInfoActivity, 64f)
            )
        }

        adapter.addHeaderView(headerView)

        // Requested once per onCreate, unlike the refund detail, which is reloaded on every
        // resume.
        viewModel.loadExpressCompanies()

        // Registered after the request. LiveData delivers its latest value once an observer
        // becomes active, so a result that arrives early is still handled.
        observeViewModel()
    }

}
