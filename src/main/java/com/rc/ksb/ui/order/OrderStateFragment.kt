/*
 * Shows one tab of a paged order list, chosen by the title argument, and turns the buttons on each
 * order row into view-model calls: cancel, confirm receipt, open logistics, review or pay.
 * onRefresh and onLoadMore share the page counter, and the orderList observer reads that same
 * counter to decide whether to replace the list or append to it. setupRecyclerView builds the
 * adapter in onViewCreated, the observers are attached on the first onResume, and every onResume
 * then reloads page 1. Payment answers go to AliPayHelper (with this fragment's handler) or to
 * WxPayHelper. The '待收货' and '待发货' tabs also get a grid of recommended goods as a footer.
 */
package com.rc.ksb.ui.order

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.collection.ArrayMap
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.listener.GridSpanSizeLookup
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.rc.common.base.BaseFragment
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.bean.OrderDetailBean
import com.rc.ksb.bean.OrderStateBean
import com.rc.ksb.bean.PayResult
import com.rc.ksb.bean.WxPayBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.order.adapter.OrderStateAdapter
import com.rc.ksb.ui.order.widget.ChoosePayTypeView
import com.rc.ksb.ui.shoppingcart.adapter.ShoppingCartAdapter
import com.rc.ksb.wxapi.WXPayEntryActivity
import unnamed.DisplayUtils
import unnamed.AliPayHelper
import unnamed.WxPayHelper
import org.greenrobot.eventbus.EventBus
import com.rc.common.util.failLoadingPage

/**
 * Implements the refresh, load-more, item-click and child-click interfaces so that
 * setupRecyclerView can pass the fragment itself as each listener.
 */
class OrderStateFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,
    OnLoadMoreListener, OnItemClickListener, OnItemChildClickListener {

    private lateinit var viewModel: OrderStateViewModel
    private lateinit var adapter: OrderStateAdapter
    /**
     * Read from the arguments in onCreate. It is sent with every loadOrderList call and compared
     * with '待收货' and '待发货' to decide about the footer and the empty view.
     */
    private var title = ""
    /**
     * Makes observeViewModel run only once, although onResume runs on every return to the screen.
     */
    private var firstLoad = true
    /**
     * Initialised only inside the two-tab branch of setupRecyclerView. The recommendGoods observer
     * that uses it gets data only from the request made in that same branch.
     */
    private lateinit var footerAdapter: ShoppingCartAdapter

    /**
     * Built once in onCreate. It is shown before loadRefund or loadShip, and dismissed by the
     * refund and ship observers whatever their outcome.
     */
    private lateinit var loadingView: LoadingPopupView

    private fun observeViewModel() {
        viewModel.orderList.observe(this, androidx.lifecycle.Observer {
            // Stops the spinner that onRefresh started, on every result whether it succeeded or
            // not.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                false
            when (it) {
                is Result.Success -> {
                    // The result carries a JSON string that is parsed here into OrderStateBean.
                    val orderList = Gson().fromJson(it.data, OrderStateBean::class.java)
                    // Page 1 replaces the adapter's data and any later page appends to it, so page
                    // must be reset before a reload.
                    if (page == 1) {
                        adapter.setNewData(orderList.data as MutableList<OrderDetailBean>)
                        // Returning here skips the empty view, so these two tabs never get
                        // lib_layout_empty_view from this observer.
                        if (title == "待收货" || title == "待发货") return@Observer
                        adapter.setEmptyView(R.layout.lib_layout_empty_view)
                    } else {
                        // An empty later page, for example page 3 returning [], ends loading and
                        // marks the list as finished.
                        if (orderList.data.isEmpty()) {
                            adapter.loadMoreModule?.loadMoreComplete()
                            adapter.loadMoreModule?.loadMoreEnd()
                            if (title == "待收货" || title == "待发货") return@Observer
                            adapter.setEmptyView(R.layout.lib_layout_empty_view)
                        } else {
                            adapter.addData(orderList.data)
                            adapter.loadMoreModule?.loadMoreComplete()
                        }

                    }
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
            // A failed later page goes back one; the retry footer asks for it again.
            if (adapter.loadMoreModule.failLoadingPage(it)) page--
        })

        // This result belongs to the "取消订单" button, which calls cancelOrder. On success the
        // list reloads from page 1.
        viewModel.cancelOrderResult.observe(this, androidx.lifecycle.Observer {
            when (it) {
                is Result.Success -> {
                    showToast("取消订单成功")
                    // page is reset before the call because the orderList observer only replaces
                    // the data when page is 1.
                    page = 1
                    viewModel.loadOrderList(title, page)
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })

        // This result belongs to "确认收货", which calls confirmReceive. On success the list reloads from
        // page 1.
        viewModel.confirmReceiveResult.observe(this, androidx.lifecycle.Observer {
            when (it) {
                is Result.Success -> {
                    showToast("确认收货成功")
                    // Same reset-then-reload as after a cancellation, so the confirmed order is
                    // shown in its new state.
                    page = 1
                    viewModel.loadOrderList(title, page)
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })

        // it.data is passed to AliPayHelper.pay unparsed. The 100 matches the what value that the
        // handler below checks.
        viewModel.refund.observe(this, androidx.lifecycle.Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    val url = it.data
                    AliPayHelper.pay(activity!!, url, 100, handler)
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })

        viewModel.ship.observe(this, androidx.lifecycle.Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    // The WxPayBean fields are passed one by one to WxPayHelper, which onCreate
                    // initialised with the context.
                    val wx2Data = Gson().fromJson(it.data, WxPayBean::class.java)
                    WxPayHelper.sendPayRequest(
                        wx2Data.appid,
                        wx2Data.partnerid,
                        wx2Data.prepayid,
                        wx2Data.noncestr,
                        wx2Data.timestamp,
                        wx2Data.sign
                    )
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })

        viewModel.recommendGoods.observe(this, androidx.lifecycle.Observer {
            when (it) {
                is Result.Success -> {
                    val homeData = Gson().fromJson(it.data, HomeBean::class.java)
                    // The title entity is added before the goods, so the heading row sits above
                    // them and spans both grid columns.
                    footerAdapter.addData(FooterEntity())
                    footerAdapter.addData(homeData.data)
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })


    }

    // Receives the payment result posted with what == 100 and opens the result screen
    private val handler = object : Handler() {
        // msg.obj is cast to a string map and wrapped in PayResult. Both branches open
        // WXPayEntryActivity and differ only in the boolean "result" extra.
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when (msg?.what) {
                100 -> {
                    val map = msg.obj as Map<String, String>
                    val payResult = PayResult(map)
                    val resultStatus = payResult.resultStatus
                    // TextUtils.equals returns false for a null status, so a missing status takes
                    // the false branch.
                    if (TextUtils.equals("9000", resultStatus)) {
                        val intent = Intent(context, WXPayEntryActivity::class.java)
                        intent.putExtra("result", true)
                        startActivity(intent)
                    } else {
                        val intent = Intent(context, WXPayEntryActivity::class.java)
                        intent.putExtra("result", false)
                        startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Called from onViewCreated, before the first onResume attaches the observers, which use
     * adapter and footerAdapter.
     */
    private fun setupRecyclerView() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener(this)
        adapter = OrderStateAdapter()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter.loadMoreModule?.setOnLoadMoreListener(this)

        adapter.setOnItemClickListener(this)
        adapter.setOnItemChildClickListener(this)
        // Only these two ids reach onItemChildClick. Clicks elsewhere on a row go to onItemClick.
        adapter.addChildClickViewIds(R.id.tv_item_1, R.id.tv_item_2)

        // These two tabs show an extra product list below the orders
        if (title == "待收货" || title == "待发货") {
            // Keeps the footer visible while the empty view is shown.
            adapter.footerWithEmptyEnable = true
            footerAdapter = ShoppingCartAdapter()
            footerAdapter.isEditMode = false

            // A nested two-column grid. FooterSpanSizeLookup sets the column width of each row,
            // and initItemDecoration adds spacing around the goods cells.
            val footer =
                RecyclerView(context!!).apply {
                    layoutManager = GridLayoutManager(context, 2)
                    footerAdapter.setGridSpanSizeLookup(FooterSpanSizeLookup)
                    addItemDecoration(initItemDecoration())
                    adapter = footerAdapter
                    setBackgroundResource(R.color.white)
                    // setPadding takes pixels, so the bottom padding is 14 px whatever the screen
                    // density.
                    setPadding(0, 0, 0, 14)
                }
            adapter.addFooterView(footer)

            // A single request for page 1 with 20 items. Nothing here asks for further pages of
            // recommendations.
            ArrayMap<String, Any>().apply {
                put("page", 1)
                put("pageSize", 20)
                put("recommond", 1)
                viewModel.loadRecommendGoods(this)
            }
        }

    }

    /**
     * Adds spacing only to TYPE_GOOD_THINGS cells, so the title row keeps zero offsets. Top gets
     * twice the value DisplayUtils.dpToPx returns for 12f, and left and right get it once.
     */
    private fun initItemDecoration(): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                val position = parent.getChildAdapterPosition(view)
                val itemViewType = parent.adapter?.getItemViewType(position)
                if (ShoppingCartAdapter.TYPE_GOOD_THINGS != itemViewType) return
                val spaceSize = DisplayUtils.dpToPx(parent.context, 12f)
                outRect.top = spaceSize * 2
                outRect.left = spaceSize
                outRect.right = spaceSize
            }
        }
    }


    companion object {
        /**
         * Stores the tab title under "title", the key that onCreate reads back.
         */
        fun newInstance(title: String) =
            OrderStateFragment().apply {
                arguments = Bundle().apply {
                    putString("title", title)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WxPayHelper.initWx(context!!)
        arguments?.let {
            title = it.getString("title", "")
        }
        // asLoading gives one popup that is reused for every payment request.
        loadingView = XPopup.Builder(context).asLoading()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Created here because onViewCreated, which runs next, calls viewModel.loadRecommendGoods
        // through setupRecyclerView.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(
            OrderStateViewModel::class.java
        )
        return inflater.inflate(R.layout.fragment_order_state, container, false)
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The fragment's own adapter is read rather than the parameter, and the row is cast to
        // OrderDetailBean.
        val item = this.adapter.getItem(position) as OrderDetailBean
        when (view.id) {
            R.id.tv_item_1 -> {
                // The action depends on the button's text, not only its id. Text other than the
                // two shown here does nothing.
                val text = (view as TextView).text.toString()
                if ("取消订单" == text) {
                    viewModel.cancelOrder(item.id)
                } else if ("查看物流" == text) {
                    val intent = Intent(context, LogisticsInfoActivity::class.java)
                    intent.putExtra("orderId", item.id)
                    startActivity(intent)
                }
            }
            R.id.tv_item_2 -> {
                val text = (view as TextView).text.toString()
                when (text) {
                    "前往评价" -> {

                        val intent = Intent(context, EvaluationActivity::class.java)
                        // A sticky post keeps the item on the bus, so a subscriber registered
                        // after EvaluationActivity starts still receives it.
                        EventBus.getDefault().postSticky(item)
                        startActivity(intent)
                    }
                    "立即支付" -> {
                        val builder = XPopup.Builder(context)
                        // This local view shadows the clicked view inside the branch.
                        // builder.asCustom attaches it to the popup before show.
                        val view = ChoosePayTypeView(context!!)
                        view.setListener(object : ChoosePayTypeView.PayTypeSelectListener {
                            override fun onPayTypeSelected(selectType: Int) {
                                ArrayMap<String, Any>().apply {
                                    // The same map, holding the order's payment_sn and id, is sent
                                    // for either payment type.
                                    put("payment_sn", item.payment_sn)
                                    put("order_id", item.id)
                                    // selectType 0 pays through AliPayHelper (the refund result) and
                                    // 1 through WeChat (the ship result). Other values do nothing.
                                    if (selectType == 0) {
                                        loadingView.show()
                                        viewModel.loadRefund(this)
                                    } else if (selectType == 1) {
                                        loadingView.show()
                                        viewModel.loadShip(this)
                                    }
                                }

                            }
                        })
                        builder.asCustom(view)
                        view.show()
                    }
                    "确认收货" -> {
                        // confirmReceive runs only after the user confirms the dialog. Dismissing
                        // it sends nothing.
                        XPopup.Builder(context)
                            .asConfirm("提示", "您确认收到商品了吗？", object : OnConfirmListener {
                                override fun onConfirm() {
                                    viewModel.confirmReceive(item.id)
                                }
                            })
                            .show()
                    }
                }
            }
        }
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val item = this.adapter.getItem(position)
        val intent = Intent(context, OrderDetailActivity::class.java)
        // FLAG_ACTIVITY_NEW_TASK is set on the intent before the detail screen opens with the
        // order id.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("orderId", item.id)
        startActivity(intent)
    }

    /**
     * Shared by onRefresh, onLoadMore, the cancel and confirm reloads, and the orderList observer.
     * It starts at 1.
     */
    private var page = 1

    override fun onLoadMore() {
        // Incremented before the request, so a scroll from page 2 asks for page 3, and the
        // observer sees 3 and appends.
        ++page
        viewModel.loadOrderList(title, page)
    }

    override fun onRefresh() {
        // Set by hand because onResume calls this without a swipe, and the orderList observer
        // clears it.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
            true
        page = 1
        viewModel.loadOrderList(title, page)
    }

    override fun onResume() {
        super.onResume()
        if (firstLoad) {
            observeViewModel()
            firstLoad = false
        }
        // Runs on every resume, so the list is back on page 1 after returning from detail,
        // logistics, evaluation or payment screens.
        onRefresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
    }

    /**
     * Row entity with the title item type. addData in the recommendGoods observer puts it before
     * the goods.
     */
    class FooterEntity : MultiItemEntity {
        override val itemType: Int = ShoppingCartAdapter.TYPE_GOOD_THINGS_TITLE
    }

    /**
     * Goods cells take one of the two columns. Every other view type, including the title row,
     * takes the full width.
     */
    object FooterSpanSizeLookup : GridSpanSizeLookup {
        override fun getSpanSize(gridLayoutManager: GridLayoutManager, viewType: Int, position: Int) =
            if (viewType == ShoppingCartAdapter.TYPE_GOOD_THINGS) 1 else 2
    }
}
