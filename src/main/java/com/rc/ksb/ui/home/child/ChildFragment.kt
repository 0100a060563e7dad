/*
 * Shows one home-tab category, identified by pid, as a banner header, up to ten secondary-class
 * tiles, a title row and a paged goods grid, all in one ChildAdapter on a ten-span grid. Every
 * resume and every swipe reloads the secondary classes. Their success resets the adapter and asks
 * ChildViewModel for goods page 1, whose result adds the title and the goods. Load-more asks for
 * the next page through the same goods LiveData, so the shared page field decides whether a goods
 * result replaces or appends. Observers are attached only on the first resume, after that resume's
 * refresh has started.
 */
package com.rc.ksb.ui.home.child

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.collection.ArrayMap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.google.gson.Gson
import com.rc.common.base.BaseFragment
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.bean.HomeIndexBean
import com.rc.ksb.bean.SecondaryClassBean
import com.rc.ksb.bean.Title
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.goods.GoodsDetailActivity
import com.rc.ksb.ui.home.child.adapter.ChildAdapter
import com.youth.banner.Banner
import unnamed.BannerImageLoader
import unnamed.DisplayUtils
import unnamed.Logger
import unnamed.CacheManager
import com.lxj.xpopup.XPopup
import com.rc.common.util.failLoadingPage

class ChildFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, OnLoadMoreListener, OnItemClickListener {
    companion object {
        /**
         * Arguments travel in the bundle under the keys title and pid so they survive the fragment
         * being recreated; onCreate reads them back.
         */
        fun newInstance(title: String, pid: Int): ChildFragment {
            val fragment = ChildFragment()
            val bundle = Bundle()
            bundle.putString("title", title)
            bundle.putInt("pid", pid)
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var adapter: ChildAdapter
    private lateinit var viewModel: ChildViewModel
    private var title: String = ""
    private var pid: Int = 0
    /**
     * Guards observeViewModel so the observers are registered once, even though onResume runs
     * every time the fragment returns.
     */
    private var firstLoad = true

    /**
     * Goods page last requested: refresh sets it to 1, onLoadMore raises it before sending, and a
     * failed later page lowers it again.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments, or missing keys, leave title empty and pid 0.
        arguments?.let {
            title = it.getString("title", "")
            pid = it.getInt("pid")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        XPopup.Builder(context!!).asLoading()
        // Scoped to this fragment, so the same ChildViewModel is returned across configuration
        // changes; ViewModelFactory builds it because ChildViewModel takes a repository argument.
        viewModel =
            ViewModelProviders.of(this, ViewModelFactory()).get(ChildViewModel::class.java)
        return inflater.inflate(R.layout.fragment_home_child, container, false)
    }

    private fun initBanner() {
        // headerLayout holds the added header views, and its first child is the app_banner layout
        // added in initRecyclerView, which must run first.
        val header = adapter.headerLayout?.getChildAt(0)
        if (header != null) {
            // Banner images come from home index JSON cached under HomeIndexData, not from this
            // fragment's requests; with no cached value the banner is never started.
            val json = CacheManager.get(context).getString("HomeIndexData")
            if (!TextUtils.isEmpty(json)) {
                val homeBean = Gson().fromJson(json, HomeIndexBean::class.java)
                header.findViewById<Banner>(R.id.banner)
                    .setIndicatorGravity(6)
                header.findViewById<Banner>(R.id.banner).setImages(homeBean.banner_list)
                header.findViewById<Banner>(R.id.banner)
                    .setImageLoader(BannerImageLoader())
                header.findViewById<Banner>(R.id.banner).start()
            }
        }
    }

    private fun initRecyclerView() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            GridLayoutManager(context, 10)
        adapter = ChildAdapter()
        // Inflated without a parent because the adapter places it inside its own header container.
        val header: View = LayoutInflater.from(context).inflate(R.layout.app_banner, null)
        adapter.addHeaderView(header)
        adapter.setGridSpanSizeLookup(SpanSizeLookup)
        // The adapter calls onLoadMore when the list nears its end; the goods observer then
        // completes or ends the load-more state.
        adapter.loadMoreModule?.setOnLoadMoreListener(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addItemDecoration(initItemDecoration())
        adapter.setOnItemClickListener(this)
        initBanner()
    }

    private fun initItemDecoration(): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // The view's position is mapped back to its view type, so only goods rows get
                // offsets and tiles, title and header stay flush.
                val position = parent.getChildAdapterPosition(view)
                val adapter = parent.adapter
                if (adapter != null) {
                    val itemViewType = adapter.getItemViewType(position)
                    // Goods items get spacing on top and both sides
                    if (3 == itemViewType) {
                        // With two goods per row, each cell gets 12dp on both sides, so
                        // neighbouring cells are 24dp apart while the outer edges get 12dp.
                        val padding = DisplayUtils.dpToPx(parent.context, 12f)
                        outRect.top = padding
                        outRect.left = padding
                        outRect.right = padding
                    }
                }
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
    }

    override fun onItemClick(
        adapter: BaseQuickAdapter<*, *>, view: View, position: Int
    ) {
        // position indexes the adapter's data list, whose entries are the class, title and goods
        // beans set by the observers.
        val multiItemEntity = this.adapter.getItem(position) as MultiItemEntity
        // Item types: 1 secondary class, 2 title, 3 goods
        when (multiItemEntity.itemType) {
            1 -> {
                // A tile opens ClassificationActivity on that class within this pid.
                val secondaryClassBean = multiItemEntity as SecondaryClassBean
                val intent = Intent(context, ClassificationActivity::class.java)
                intent.putExtra("classId",secondaryClassBean.id)
                intent.putExtra("pid", pid)
                startActivity(intent)
            }
            2 -> {
                // The title row opens ClassificationActivity with only the pid and no class
                // preselected.
                val intent = Intent(context, ClassificationActivity::class.java)
                intent.putExtra("pid", pid)
                startActivity(intent)
            }
            3 -> {
                val item = multiItemEntity as HomeBean.Data
                val intent = Intent(context, GoodsDetailActivity::class.java)
                // Goods open their detail screen by id under the goodId key.
                intent.putExtra("goodId", item.id)
                startActivity(intent)
            }
        }

    }

    private fun observeViewModel() {
        // Observed with the fragment as owner, so updates arrive only while it is started and stop
        // when it is destroyed.
        viewModel.secondaryClassesLiveData.observe(this, Observer {
            when (it) {
                is Result.Success -> {
                    Logger.log(it.data)
                    // The payload is a JSON array parsed through SecondaryClassListType into
                    // SecondaryClassBean items.
                    val dataList: List<MultiItemEntity> = Gson().fromJson(
                        it.data, SecondaryClassListType().type
                    )
                    // At most ten tiles are shown, two rows of five; 13 classes keep only the
                    // first 10. setNewData replaces the whole list, dropping the previous title
                    // and goods.
                    if (dataList.size <= 10) {
                        adapter.setNewData(dataList as MutableList<MultiItemEntity>)
                    } else {
                        adapter.setNewData(dataList.subList(0, 10) as MutableList<MultiItemEntity>)
                    }
                    // Goods are requested only after the classes arrive, with page already reset
                    // to 1 by refresh, so the title and goods land after the tiles; a class
                    // failure leaves the goods unrequested.
                    val params: ArrayMap<String, Any> = ArrayMap()
                    params["page"] = page
                    params["pageSize"] = 10
                    params["gc_1"] = pid
                    viewModel.loadGoods(params)
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })

        viewModel.goodsLiveData.observe(this, Observer {
            // The spinner stops on every goods result, success or failure, including load-more
            // results.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                false
            when (it) {
                is Result.Success -> {
                    val homeBean = Gson().fromJson(it.data, HomeBean::class.java)
                    if (homeBean != null) {
                        if (homeBean.total > 0) {
                            // The title row is added only once and only when some goods exist;
                            // because setNewData on refresh removes it, each refresh adds it
                            // again.
                            if (adapter.data.find { it.itemType == 2 } == null) {
                                adapter.addData(Title(title))
                            }
                        }
                        // Page 1 replaces the goods: existing type 3 items are removed from the
                        // backing list and the new page is appended after the tiles and title.
                        if (page == 1) {
                            val list = adapter.data
                            val oldGoods: MutableList<MultiItemEntity> = ArrayList()
                            for (multiItemEntity in list) {
                                if (multiItemEntity.itemType == 3) {
                                    oldGoods.add(multiItemEntity)
                                }
                            }
                            list.removeAll(oldGoods)
                            adapter.addData(homeBean.data)
                        } else {
                            // An empty later page ends paging, so the footer stops asking for
                            // more.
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
                else -> {}
            }
            // A failed later page goes back one; the retry footer asks for it again.
            if (adapter.loadMoreModule.failLoadingPage(it)) page--
        })
    }

    override fun onLoadMore() {
        // Each page holds 10 goods, filtered by gc_1 equal to this fragment's pid.
        val params: ArrayMap<String, Any> = ArrayMap()
        // Incremented before sending, so after page 1 the first load-more asks for page 2.
        page++
        params["page"] = page
        params["pageSize"] = 10
        params["gc_1"] = pid
        viewModel.loadGoods(params)
    }

    private fun refresh() {
        // Only the classes are requested here; goods page 1 follows from their observer.
        page = 1
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        viewModel.loadSecondaryClasses(pid)
    }

    override fun onRefresh() {
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // On the first resume, refresh runs before observeViewModel; LiveData hands a newly added
        // observer its latest value, so a result that arrives in between is still delivered.
        refresh()
        if (firstLoad) {
            observeViewModel()
            firstLoad = false
        }
    }
}
