/*
 * Shows goods for one secondary category in a two-column grid, with pull-to-refresh and load-more
 * paging. newInstance stores the title and classId in the arguments, which onCreate reads back.
 * onCreateView takes pid from the host activity's intent and builds a SwipeRefreshLayout that
 * wraps a RecyclerView. onViewCreated then creates the adapter. onResume, which pull-to-refresh
 * also calls, resets page to 1 and requests it; onLoadMore increments page and asks for the next
 * one. The single observer stops the spinner and either replaces or appends data depending on
 * page, so page is state shared by both request paths and the observer.
 */
package com.rc.ksb.ui.home.child

import android.content.Intent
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

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.google.gson.Gson
import com.rc.common.base.BaseFragment
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.goods.GoodsDetailActivity
import com.rc.ksb.ui.recommend.adapter.GoodThingsAdapter

import unnamed.DisplayUtils
import com.rc.common.util.failLoadingPage

class ClassificationFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,
    OnLoadMoreListener, OnItemClickListener {

    private lateinit var viewModel: ChildViewModel

    private lateinit var recyclerView: RecyclerView

    /**
     * Page of the latest request; the observer compares it to 1 to choose between replacing and
     * appending.
     */
    private var page = 1

    /**
     * 二级分类Id
     */
    private var classId = 0

    /**
     * 顶级分类Id
     */
    private var pid = 0

    private var needsObserver = true

    private lateinit var adapter : GoodThingsAdapter

    private  var title = ""

    private fun observeViewModel() {
        // Lifecycle owner is the fragment itself, and needsObserver limits registration to one.
        viewModel.goodsLiveData.observe(this, Observer {
            (view as SwipeRefreshLayout).isRefreshing = false

            when (it) {
                is Result.Success -> {
                    val data = Gson().fromJson(it.data, HomeBean::class.java)
                    data?.apply {
                        // Page 1 answers onResume or refresh, so it replaces the list; any other
                        // page answers onLoadMore and appends.
                        if (page == 1) {
                            adapter.setNewData(data.data as MutableList<HomeBean.Data>)
                        } else {
                            // An empty later page ends paging; loadMoreEnd(false) keeps the end
                            // footer visible.
                            if (data.data.isEmpty()) {
                                adapter.loadMoreModule?.loadMoreComplete()
                                adapter.loadMoreModule?.loadMoreEnd(false)
                            } else {
                                adapter.addData(data.data)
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

    private fun setupRecyclerView() {
        adapter = GoodThingsAdapter()
        adapter.loadMoreModule?.setOnLoadMoreListener(this)
        recyclerView.layoutManager = GridLayoutManager(context!!, 2)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(createItemDecoration())
        // Shown whenever the adapter holds no items, for example when page 1 returns no goods.
        adapter.setEmptyView(R.layout.lib_layout_empty_view)
        adapter.setOnItemClickListener(this)
    }

    private fun createItemDecoration(): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // 12dp is converted per item, e.g. 36px at density 3. No bottom offset is set, so
                // the next row's top offset spaces the rows vertically.
                val spacing = DisplayUtils.dpToPx(parent.context, 12.0f)

                outRect.top = spacing
                outRect.left = spacing
                outRect.right = spacing
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            // Defaults of an empty title and 0 apply when arguments lack these keys.
            title = getString("title","")
            classId = getInt("classId",0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // pid defaults to 0 if the extra is missing; the !! requires an attached activity.
        pid = activity?.intent?.getIntExtra("pid", 0)!!
        viewModel = ViewModelProviders.of(this, ViewModelFactory())[ChildViewModel::class.java]

        // The root is built in code; the observer and onResume cast view back to
        // SwipeRefreshLayout, so the root type must stay this class.
        return SwipeRefreshLayout(context!!).apply {
            recyclerView = RecyclerView(this@ClassificationFragment.context!!)
            addView(recyclerView)
            setOnRefreshListener(this@ClassificationFragment)
        }
    }

    companion object Factory {
        fun newInstance(title: String, classId: Int): ClassificationFragment {
            return ClassificationFragment().apply {
                arguments = Bundle().apply {
                    putString("title", title)
                    putInt("classId", classId)
                }
            }
        }
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The clicked item's id goes to GoodsDetailActivity as "goodId".
        val item = this.adapter.getItem(position)
        val intent = Intent(context, GoodsDetailActivity::class.java)
        intent.putExtra("goodId", item.id)
        startActivity(intent)
    }

    override fun onLoadMore() {
        val param = ArrayMap<String, Any>()
        // Pre-increment, so from page 1 this requests page 2 and leaves page at 2, which makes the
        // observer append.
        param["page"] = ++page
        param["pageSize"] = 10
        param["gc_1"] = pid
        param["gc_2"] = classId
        viewModel.loadGoods(param)
    }

    override fun onRefresh() {
        // Pull-to-refresh runs the same first-page reload as resuming.
        onResume()
    }

    override fun onResume() {
        super.onResume()
        // Only the current pager page resumes, so the activity title follows the visible tab.
        activity?.setTitle(title)
        // Resetting to 1 makes the next response replace the list.
        page = 1
        (view as SwipeRefreshLayout).isRefreshing = true
        val param = ArrayMap<String, Any>()
        param["page"] = page
        param["pageSize"] = 10
        param["gc_1"] = pid
        param["gc_2"] = classId
        viewModel.loadGoods(param)
        // Attach the observer only once; later resumes would otherwise add duplicates
        if (needsObserver) {
            needsObserver = false
            observeViewModel()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter must exist before onResume registers the observer, which uses it; this
        // callback runs before onResume.
        setupRecyclerView()
    }
}
