/*
 * Shows a paged list of goods for one coupon, with a load-more footer for later pages. onCreate
 * reads the coupon id and title from the intent, builds the toolbar and list, and subscribes to
 * the view model's coupon-goods results. onResume asks for page 1 and onLoadMore asks for the next
 * page, 10 goods at a time. The observer parses each JSON result into a HomeBean and either
 * replaces or extends the list. The page counter is shared by onResume, onLoadMore and the
 * observer, which can step it back.
 */
package com.rc.ksb.ui.goods

import android.graphics.Color
import android.os.Bundle

import androidx.collection.ArrayMap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.google.gson.Gson
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.home.hot.adapter.HotAdapter

import kotlinx.android.synthetic.main.activity_coupon_goods.*

import unnamed.Logger
import unnamed.StatusBarUtils2
import com.rc.common.util.failLoadingPage

/**
 * 用途：优惠券商品列表页
 */
class CouponGoodsActivity : BaseActivity(), OnLoadMoreListener {

    /**
     * Stays -1 when the intent has no extras or no "couponId", and is still sent as coupon_id in
     * that case.
     */
    private var couponId = -1
    /**
     * Last page asked for. onResume sets it to 1, onLoadMore raises it before sending, and the
     * observer may lower it again.
     */
    private var page = 1
    private lateinit var viewModel: GoodsViewModel
    private lateinit var adapter: HotAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_goods)
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(GoodsViewModel::class.java)
        val bundle = intent.extras
        bundle?.let {
            couponId = it.getInt("couponId", -1)
            // The Activity title is read back in initView through title.toString(), so it must be
            // set before initView runs.
            title = it.getString("title", "优惠券")
        }
        Logger.log(couponId.toString())
        initView()
    }

    private fun initView() {
        id_toolbar.setNavigationOnClickListener {
            finish()
        }
        StatusBarUtils2.initToolbar(
            this,
            title.toString(),
            id_toolbar,
            Color.parseColor("#333333"),
            16
        )
        adapter = HotAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // Without this listener the footer never calls onLoadMore, so only page 1 would ever load.
        adapter.loadMoreModule?.setOnLoadMoreListener(this)
        // Subscribed only after the adapter exists, because the observer writes into it.
        observeGoods()
    }

    private fun observeGoods() {
        viewModel.getCouponGoods().observe(this, Observer<Result<String>> {
            when (it) {
                is Result.Success -> {
                    val homeBean = Gson().fromJson(it.data, HomeBean::class.java)
                    if (null != homeBean) {
                        // Branches on the page number the server returns, not on the local
                        // counter; page 1 replaces whatever is shown.
                        if (homeBean.current_page == 1) {
                            adapter.setNewData(homeBean.data as MutableList<HomeBean.Data>)
                        } else {
                            // An empty later page closes the current load and then marks the end,
                            // so the footer stops asking for more.
                            if (homeBean.data.isEmpty()) {
                                adapter.loadMoreModule?.loadMoreComplete()
                                adapter.loadMoreModule?.loadMoreEnd()
                            } else {
                                adapter.addData(homeBean.data)
                                adapter.loadMoreModule?.loadMoreComplete()
                            }
                        }
                        adapter.setEmptyView(R.layout.lib_layout_empty_view)
                    }
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
            // A failed later page goes back one; the retry footer asks for it again.
            if (adapter.loadMoreModule.failLoadingPage(it)) page--
        })
    }

    override fun onResume() {
        super.onResume()
        // onResume runs on first show and again on every return, so the list always reloads from
        // page 1.
        page = 1

        val arrayMap = ArrayMap<String, Any>()
        arrayMap["pageSize"] = 10
        arrayMap["page"] = page
        arrayMap["coupon_id"] = couponId
        viewModel.loadCouponGoods(arrayMap)
    }

    override fun onLoadMore() {
        val arrayMap = ArrayMap<String, Any>()
        arrayMap["pageSize"] = 10
        // Pre-increment: with page at 1, this sends page 2 and leaves page at 2.
        arrayMap["page"] = ++page
        arrayMap["coupon_id"] = couponId
        viewModel.loadCouponGoods(arrayMap)
    }
}
