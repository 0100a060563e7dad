/*
 * Shows one store's goods in a two-column grid inside a pull-to-refresh layout, ten items per
 * page, sorted by the tab title and by an index posted over EventBus. newInstance stores the title
 * and shopId, and onCreate reads them back. onResume registers with EventBus, resets to page 1,
 * requests data and, on its first call only, starts observing the ViewModel's LiveData. Each
 * result is a JSON string that Gson parses into a HomeBean: page 1 replaces the adapter's data,
 * and later pages are appended or end load-more. The page field is shared by requestData, the
 * observer, load-more and sort events, so each of them sets it before a request goes out.
 */
package com.rc.ksb.ui.shop

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.collection.ArrayMap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.google.gson.Gson
import com.rc.common.base.BaseFragment
import com.rc.common.bean.Result
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.shop.adpter.ShopGoodsAdapter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.DisplayUtils
import com.rc.common.util.failLoadingPage

class ShopGoodsFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,
    OnLoadMoreListener {

    private lateinit var recyclerView: RecyclerView

    private lateinit var viewModel: ShopViewModel

    /**
     * Stays 0 when no "shopId" argument was supplied.
     */
    private var storeId: Int = 0
    /**
     * Read only when the title is the price label: 0 sends no order, 1 sends ascending and 2 sends
     * descending.
     */
    private var sortIndex: Int = 0
    /**
     * One-based. Refresh, resume and sort events reset it to 1, load-more increments it, and a
     * failed later page decrements it.
     */
    private var page: Int = 1
    /**
     * Without this guard, every resume would add one more observer, and each result would be
     * handled once per observer.
     */
    private var firstLoad = true
    private var title=""
    private lateinit var adapter: ShopGoodsAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString("title","")
            storeId = it.getInt("shopId", 0)

        }
    }

    /**
     * The root view is the SwipeRefreshLayout itself; onResume and the observer cast view to that
     * type.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(ShopViewModel::class.java)
        return SwipeRefreshLayout(requireContext()).apply {
            recyclerView = RecyclerView(requireContext())
            addView(recyclerView)
            setOnRefreshListener(this@ShopGoodsFragment)
        }
    }



    /**
     * Pairs with the registration made in onResume; the isRegistered check covers a fragment
     * destroyed before it was ever resumed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    // Boxed parameter type so that posted Integer events reach this subscriber
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    fun onEvent(index: Integer){
        // A sort change starts again from the first page so that the new order replaces the old
        // list.
        page = 1
        sortIndex=index.toInt()
        requestData()
    }

    override fun onLoadMore() {
        // Incremented before the request; the observer undoes this if that page fails.
        page++
        requestData()
    }

    override fun onRefresh() {
        // Reuses onResume's path: the spinner is shown, the page is reset to 1 and the data is
        // requested again.
        onResume()
    }


    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        (view as SwipeRefreshLayout).isRefreshing = true
        page = 1
        requestData()
        if (firstLoad) {
            observeData()
            firstLoad = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
    }

        private fun observeData() {
        viewModel.getShopGoodsLive().observe(this, Observer<Result<String>> {
            (view as SwipeRefreshLayout).isRefreshing = false
            when (it) {
                is Result.Success -> {
                    var homeBean = Gson().fromJson<HomeBean>(
                        it.data,
                        HomeBean::class.java
                    )
                    if (homeBean != null) {
                        if (page == 1) {
                            // The first page replaces everything shown, so a refresh or sort drops
                            // the items loaded before it.
                            adapter.setNewData(homeBean.data as MutableList<Any>)
                        } else {
                            // An empty later page completes and then ends load-more, so the footer
                            // shows its end state and stops asking for more.
                            if (homeBean.data.isEmpty()) {
                                adapter.loadMoreModule?.loadMoreComplete()
                                adapter.loadMoreModule?.loadMoreEnd()
                            } else {
                                adapter.addData(homeBean.data)
                                adapter.loadMoreModule?.loadMoreComplete()
                            }
                        }
                    }
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {
                }
            }
            // A failed later page goes back one; the retry footer asks for it again.
            if (adapter.loadMoreModule.failLoadingPage(it)) page--
        })
    }


    private fun initItemDecoration(): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // With a density of 2, 12 dp is 24 px, giving each item a 48 px top offset and 24
                // px on the left and right.
                val spacing = DisplayUtils.dpToPx(parent.context, 12f)
                outRect.top = spacing * 2
                outRect.left = spacing
                outRect.right = spacing
            }
        }
    }

    private fun setupRecyclerView() {
        adapter = ShopGoodsAdapter()
        recyclerView.apply {
            layoutManager = GridLayoutManager(requireContext(), 2)
            adapter = this@ShopGoodsFragment.adapter
            addItemDecoration(initItemDecoration())
        }
        // The listener is attached here, so onLoadMore can only fire after onViewCreated.
        adapter.loadMoreModule?.setOnLoadMoreListener(this)
    }

    private fun requestData() {
        // For example, page 2, store 5 and the sales title give page=2, pageSize=10, store_id=5
        // and order=sales_desc.
        val map: ArrayMap<String, Any> = ArrayMap()
        map["page"] = page
        map["pageSize"] = 10
        map["store_id"] = storeId
        // A title that matches none of the three labels sends no order key; the sales and newest
        // labels ignore sortIndex.
        when (title) {
            "价格" -> {
                when (sortIndex) {
                    0 -> {}
                    1 -> {
                        map["order"] = "price_asc"
                    }
                    2 -> {
                        map["order"] = "price_desc"
                    }
                }
            }
            "销量" -> {
                map["order"] = "sales_desc"
            }
            "最新" -> {
                map["order"] = "receive_desc"
            }


        }
        viewModel.loadShopGoods(map)
    }


    companion object {
        /**
         * The keys must match those read in onCreate, or the title and store id fall back to their
         * defaults.
         */
        fun newInstance(title: String,shopId:Int) =
            ShopGoodsFragment().apply {
                arguments = Bundle().apply {
                    putString("title", title)
                    putInt("shopId", shopId)

                }
            }
    }

}
