/*
 * Shows the user's coupons in a pull-to-refresh list. `onCreate` gets `UserCenterViewModel`
 * through `ViewModelFactory`, and `initView` then wires the toolbar, adapter and divider, starts
 * the first load and subscribes to `couponsResult`. Each refresh turns the spinner on and calls
 * `loadCoupon`. The observer turns the spinner off, parses the JSON string into `CouponBean` items
 * and replaces the adapter data, or shows a toast on failure.
 */
package com.rc.ksb.ui.user.coupon

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.CouponBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.user.UserCenterViewModel
import com.rc.ksb.ui.user.adapter.CouponAdapter
import unnamed.StatusBarUtils2

class CouponActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    private lateinit var adapter: CouponAdapter
    private lateinit var viewModel: UserCenterViewModel

    private fun initView() {
        findViewById<Toolbar>(R.id.id_toolbar).run {
            setNavigationOnClickListener { finish() }
            StatusBarUtils2.initToolbar(this@CouponActivity, "优惠券", this)
        }
        adapter = CouponAdapter()
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(LinearLayoutManager(this@CouponActivity))
        findViewById<RecyclerView>(R.id.recyclerView).setAdapter(adapter)
        // `it!!` throws if the divider drawable cannot be resolved, so this resource must exist.
        ContextCompat.getDrawable(this, R.drawable.lib_shape_line_divider_transparent_16).let {
            DividerItemDecoration(this,RecyclerView.VERTICAL).run {
                setDrawable(it!!)
                findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(this)
            }
        }
        // The load starts before the observer is attached, but observation begins in `onCreate`
        // before the activity is started, so a `LiveData` result published in between is still
        // delivered once the activity becomes active.
        onRefresh()
        observeCoupons()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon)
        // This must be assigned before `initView`, because `initView` calls `onRefresh`, which
        // uses the view model at once.
        viewModel = ViewModelProviders.of(this, ViewModelFactory())[UserCenterViewModel::class.java]
        initView()
    }

    override fun onRefresh() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        viewModel.loadCoupon()
    }

    private fun observeCoupons() {
        viewModel.couponsResult.observe(this,
            Observer { res -> // 查看优惠券列表
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                // The spinner is stopped for every result, failures included, so a failed refresh
                // does not leave it spinning.
                when (res) {
                    is Result.Success -> {
                        // `CouponListType` supplies the full `List<CouponBean>` type, so Gson
                        // builds `CouponBean` objects instead of generic maps.
                        val list = Gson().fromJson<List<CouponBean>>(
                            res.data,
                            CouponListType().type
                        )
                        // The cast relies on Gson building a mutable `ArrayList` for a `List`
                        // target; `setNewData` replaces, rather than appends to, the adapter
                        // contents.
                        adapter.setNewData(list as MutableList<CouponBean>)
                        // The empty layout is only set after a successful load, so it shows when
                        // the server returns no coupons, not while the first request is pending.
                        adapter.setEmptyView(R.layout.layout_empty_coupon)
                    }
                    is Result.Failure -> showToast(res.msg)
                    else -> {}
                }
            })
    }
}
