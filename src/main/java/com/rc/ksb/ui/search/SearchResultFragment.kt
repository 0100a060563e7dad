/*
 * Shows one tab of search results, whose title is fixed by createWithTitle through the fragment
 * arguments. Each instance has its own SearchViewModel and is registered on EventBus while its
 * view exists. On first setup, and on every String event, it builds a request map and asks the
 * view model to search. The view model's LiveData then delivers a JSON string, which is parsed
 * into HomeBean and shown in the list, or an error message, which is shown as a toast.
 */
package com.rc.ksb.ui.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.collection.ArrayMap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.Gson
import com.rc.common.base.BaseFragment
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.search.adapter.SearchResultAdapter

import kotlinx.android.synthetic.main.fragment_search_result.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 搜索结果 列表子界面
 */
class SearchResultFragment : BaseFragment() {
    /**
     * 初始化后此值不变
     */
    private var title: String = ""
    /**
     * Scoped to this fragment, so each tab keeps its own request and result stream.
     */
    private lateinit var viewModel: SearchViewModel
    private lateinit var adapter: SearchResultAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { title = it.getString("title", "") }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewModel = ViewModelProviders.of(this, ViewModelFactory())
            .get(SearchViewModel::class.java)
        return inflater.inflate(R.layout.fragment_search_result, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered per view, as onDestroyView unregisters; the check makes sure this instance is
        // never registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        initRecyclerView()
    }

    private fun initRecyclerView() {
        adapter = SearchResultAdapter()
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        /**
         * 列表为空显示一个空布局
         */
        adapter.setEmptyView(R.layout.lib_layout_empty_view)
        if ("店铺" == title) {
        }
        // The first search uses the activity's current keyword, and later ones arrive through
        // EventBus. The cast requires the host to be SearchResultActivity.
        search((activity as SearchResultActivity).getKeyword())
        observeResults()
    }

    /**
     * Receives each String posted on the default bus, on the main thread. Every call asks for page
     * 1 with up to 100 items; the tab titled 销量 adds order=sales_desc, and other titles send no
     * order. Example: keyword tea on that tab sends page=1, pageSize=100, keyword=tea,
     * order=sales_desc.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun search(keyword: String) {
        val params: ArrayMap<String, Any> = ArrayMap()
        params["page"] = 1
        params["pageSize"] = 100
        params["keyword"] = keyword
        when (title) {
            "优惠" -> Unit
            "销量" -> params["order"] = "sales_desc"//按销量降序排序
        }
        viewModel.searchProducts(params)
    }

    private fun observeResults() {
        // LiveData hands its latest value to an observer when it becomes active, so a result set
        // before this call is still delivered; the fragment is the owner, so updates stop when it
        // is destroyed.
        viewModel.getSearchLiveData().observe(this, Observer {
            when (it) {
                is Result.Success -> {
                    // The response body is a JSON string; its data list replaces the adapter's
                    // items, and the empty view is set again with a no-results message for an
                    // empty list.
                    val response = Gson().fromJson(it.data, HomeBean::class.java)
                    adapter.setNewData(response.data as MutableList<MultiItemEntity>)
                    adapter.setEmptyView(R.layout.lib_layout_empty_view)
                    adapter.emptyLayout?.findViewById<TextView>(R.id.tv_empty)?.text = "没有搜索到该商品"
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })
    }

    companion object Factory {
        /**
         * The title is kept in the arguments, so onCreate reads it back even when the system
         * recreates the fragment.
         */
        fun createWithTitle(title: String) = SearchResultFragment().apply {
            arguments = Bundle().apply {
                putString("title", title)
            }
        }
    }
}
