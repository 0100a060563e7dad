/*
 * Shows the home page's hot tab: a paged feed list under a header built from cached index data,
 * made up of a banner, a five-column icon grid, a special-sale panel with a newcomer coupon, and
 * an activity-shops strip. onViewCreated sets up the list and its header first. Every onResume
 * then rebinds the header from cache, resets to page 1 and requests it, and registers the LiveData
 * observers only on the first resume. Page 1 results replace the list, later pages append, and an
 * empty later page ends load-more; pull-to-refresh restarts at page 1.
 */
package com.rc.ksb.ui.home.hot

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.android.arouter.launcher.ARouter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.base.BaseFragment
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.bean.HomeIndexBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.home.coupon.CollectCouponActivity
import com.rc.ksb.ui.home.hot.adapter.HeaderGridAdapter
import com.rc.ksb.ui.home.hot.adapter.HotAdapter
import com.rc.ksb.ui.home.hot.widget.ActivityShopsView
import com.rc.ksb.ui.home.hot.widget.SpecialSaleView
import com.rc.ksb.ui.home.tab.TabActivity
import com.rc.ksb.ui.shop.ShopRankingActivity
import com.youth.banner.Banner
import unnamed.BannerImageLoader
import unnamed.CacheManager
import unnamed.DisplayUtils
import unnamed.Logger
import unnamed.UserManager2
import com.rc.common.util.failLoadingPage

class HotFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, OnLoadMoreListener, OnItemClickListener {

    companion object {
        fun newInstance(title: String) =
                HotFragment().apply {
                    arguments = Bundle().apply {
                        putString("title", title)
                    }
                }
    }

    private lateinit var loadingView: LoadingPopupView

    private lateinit var adapter: HotAdapter
    /**
     * Holds the page number of the most recent request; it starts at 1, and both onResume and
     * onRefresh reset it to 1.
     */
    private var page = 1

    private lateinit var viewModel: HotViewModel

    /**
     * Guards observeData so the observers are added once. onResume runs on every return to the
     * fragment, and adding them each time would stack observers that all react to the same result.
     */
    private var isFirstLoad = true

    private fun openCollectCoupon() {
        // Collecting coupons needs a signed-in user; otherwise the ARouter login route opens
        // instead and the coupon screen is not started.
        if (UserManager2.isLoggedIn()) {
            startActivity(Intent(context, CollectCouponActivity::class.java))
        } else {
            ARouter.getInstance().build("/app/login").navigation()
        }
    }

    private fun observeData() {

        viewModel.pageData.observe(this, Observer {
            // Any result, success or failure, ends the pull-to-refresh spinner that onResume or a
            // swipe turned on.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            when (it) {
                is Result.Success -> {
                    // The payload is JSON text parsed into HomeBean. A null parse result leaves
                    // the list and load-more state untouched and skips the page check below.
                    val bean = Gson().fromJson(it.data, HomeBean::class.java)
                    if (bean == null) {
                        return@Observer
                    } else if (bean.current_page == 1) {//第一页
                        adapter.setNewData(bean.data as MutableList<HomeBean.Data>)
                    } else if (bean.data.isEmpty()) {//没有更多数据了
                        adapter.loadMoreModule?.loadMoreComplete()
                        adapter.loadMoreModule?.loadMoreEnd()
                    } else {//正常加载更多
                        adapter.addData(bean.data)
                        adapter.loadMoreModule?.loadMoreComplete()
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

        viewModel.newcomerCouponData.observe(this, Observer {
            // The loading popup is dismissed before the outcome is checked, so it closes on
            // success and failure alike.
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    showToast("领取成功")
                    Logger.log(it.data)
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })
    }

    /**
     * Builds a 20 dp white strip for the list footer; the height is converted to pixels so it is
     * the same on every screen density.
     */
    private fun createFooterView(): View {
        val view = View(context)
        view.setBackgroundResource(R.color.white)
        val footerHeight = DisplayUtils.dpToPx(context!!, 20F)
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, footerHeight)
        return view
    }

    private fun bindHeader() {
        // The header was added in setupRecyclerView, which runs in onViewCreated before any
        // onResume. If there is no header view, or no cached JSON under HomeIndexData, binding
        // stops and the header keeps whatever it showed before.
        val headerView = adapter.headerLayout ?.getChildAt(0) ?: return
        val indexData = CacheManager.get(context).getString("HomeIndexData")
        if (TextUtils.isEmpty(indexData)) return
        val indexBean = Gson().fromJson(indexData, HomeIndexBean::class.java)
        //绑定banner
        headerView.findViewById<Banner>(R.id.banner).setIndicatorGravity(6)
        headerView.findViewById<Banner>(R.id.banner).setImages(indexBean.banner_list)
        headerView.findViewById<Banner>(R.id.banner).setImageLoader(BannerImageLoader())
        headerView.findViewById<Banner>(R.id.banner).start()
        //绑定item
        headerView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, 5)
        val gridAdapter = HeaderGridAdapter()
        headerView.findViewById<RecyclerView>(R.id.recyclerView).adapter = gridAdapter
        //写死
        for (i in indexBean.item_list.indices) {
            // Grid icons come from drawables named by one-based position, so item 0 gets
            // home_navicon1 and item 4 gets home_navicon5. getIdentifier returns 0 when no
            // drawable has that name.
            val index = i + 1
            val resName = "home_navicon$index"
            val resId = resources.getIdentifier(resName, "drawable", context!!.packageName)
            indexBean.item_list[i].resId = resId
        }
        gridAdapter.setNewData(indexBean.item_list as MutableList<HomeIndexBean.TabItem>)
        // Grid taps go to this fragment's onItemClick, which tells them apart from other adapters
        // by type.
        gridAdapter.setOnItemClickListener(this)

        //领取新人优惠券
        headerView.findViewById<SpecialSaleView>(R.id.specialSaleView).setOnItemClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                // The coupon id may be null when the cached index data has no newcomer coupon. The
                // result arrives through newcomerCouponData in observeData.
                viewModel.claimNewcomerCoupon(indexBean.newMan_coupon?.id)
            }
        })
        //绑定特卖数据
        headerView.findViewById<SpecialSaleView>(R.id.specialSaleView).bindGoods(indexBean.goods_special)
        headerView.findViewById<SpecialSaleView>(R.id.specialSaleView).setCouponValue(indexBean.newMan_coupon?.value)

        headerView.findViewById<SpecialSaleView>(R.id.specialSaleView).findViewById<View>(R.id.tv_more).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, TabActivity::class.java)
                intent.putExtra("itemId", -1)
                startActivity(intent)
            }
        })
        //绑定活动店
        headerView.findViewById<ActivityShopsView>(R.id.activityShopsView).setList(indexBean.store_coupon)
    }

    private fun createHeaderView(): View {
        return layoutInflater.inflate(R.layout.recycler_header_home_hot, null)
    }

    private fun setupRecyclerView() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        adapter = HotAdapter()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter.loadMoreModule?.setOnLoadMoreListener(this)
        // The header and footer are added before any data arrives. With the two enable flags
        // below, they stay visible while the list is still empty.
        adapter.addHeaderView(createHeaderView())
        adapter.addFooterView(createFooterView())
        adapter.headerWithEmptyEnable = true
        adapter.footerWithEmptyEnable = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val title = it.getString("title", "")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        //region 初始化
        loadingView = XPopup.Builder(context).asLoading()
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(HotViewModel::class.java)
        //endregion
        return inflater.inflate(R.layout.fragment_hot, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //region 绑定
        setupRecyclerView()
        //endregion
    }

    override fun onResume() {
        super.onResume()
        bindHeader()
        page = 1
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        // On the first resume the load is requested before observeData registers the observers.
        // LiveData hands an observer the latest value once it is active, so an early result is not
        // lost.
        viewModel.loadPage(page)
        if (isFirstLoad) {
            observeData()
            isFirstLoad = false
        }
    }

    override fun onRefresh() {
        // A swipe refresh restarts paging at 1, and a page 1 result replaces the list instead of
        // appending to it.
        page = 1
        viewModel.loadPage(page)
    }

    override fun onLoadMore() {
        // The page moves forward before the request is made; a failed load moves it back.
        page++
        viewModel.loadPage(page)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        if (adapter is HeaderGridAdapter) {
            val tabItem = adapter.getItem(position)
            // Three types open TabActivity with the item's id, coupon goes through the login
            // check, and store opens the shop ranking. Any other type does nothing.
            when (tabItem.type) {
                "每日热门" -> {
                    val intent = Intent(context, TabActivity::class.java)
                    intent.putExtra("itemId", tabItem.id)
                    startActivity(intent)
                }
                "coupon" -> {
                    openCollectCoupon()
                }
                "吃货推荐" -> {
                    val intent = Intent(context, TabActivity::class.java)
                    intent.putExtra("itemId", tabItem.id)
                    startActivity(intent)
                }
                "goods" -> {
                    val intent = Intent(context, TabActivity::class.java)
                    intent.putExtra("itemId", tabItem.id)
                    startActivity(intent)
                }
                "store" -> {
                    startActivity(Intent(context, ShopRankingActivity::class.java))
                }
            }
        }
    }
}
