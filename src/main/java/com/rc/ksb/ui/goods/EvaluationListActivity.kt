/*
 * Lists the reviews of one product, with a header of three filter tabs and a summary of counts and
 * approval rate. onCreate checks the product id, then builds the loading popup, view model, header
 * and list. onResume, the tab clicks and onLoadMore all build the same request: an optional type,
 * a page, a page size of 10 and sg_id. Each request then goes to loadEvaluations. The single
 * observer hides the popup, fills the toolbar and header from the response, and replaces or
 * extends the list. The type and page fields are shared by all of these paths, so a chosen filter
 * carries over to later reloads and load-more calls.
 */
package com.rc.ksb.ui.goods

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.collection.ArrayMap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.GoodsEvaluation
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.goods.adapter.EvaluationListAdapter

import kotlinx.android.synthetic.main.activity_evaluation_list.*
import kotlinx.android.synthetic.main.recycler_header_evaluation_list.view.*

import unnamed.NumberFormatter
import com.rc.common.util.failLoadingPage

/**
 * 用途：商品评论列表
 */
class EvaluationListActivity : BaseActivity(), View.OnClickListener,
    OnLoadMoreListener {

    /**
     * -1 means the intent had no "goodId". onCreate closes the screen in that case.
     */
    private var goodId = -1
    /**
     * -1 means no filter, and then no "type" key is sent. The first, second and third header tabs
     * set it to 1, 2 and 3.
     */
    private var type = -1
    /**
     * Page last asked for. It is reset to 1 on reload or tab change, raised by onLoadMore, and may
     * be lowered by the observer.
     */
    private var page = 1
    private lateinit var viewModel: GoodsViewModel
    private lateinit var adapter: EvaluationListAdapter
    private lateinit var loadingView: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        goodId = intent.getIntExtra("goodId", -1)
        if (-1 == goodId) {
            showToast("信息异常，请您重试")
            finish()
            // Returning before setContentView leaves loadingView and viewModel uninitialized. This
            // relies on Android going straight to onDestroy after finish() in onCreate, so
            // onResume never touches them.
            return
        }
        setContentView(R.layout.activity_evaluation_list)
        // Shown before full reloads. The observer dismisses it on every result, success or
        // failure.
        loadingView = XPopup.Builder(this).asLoading()
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(GoodsViewModel::class.java)
        initView()
    }

    private fun initView() {
        id_toolbar.setNavigationOnClickListener {
            finish()
        }

        id_toolbar.title = "评论"
        adapter = EvaluationListAdapter()
        // The header sits at child 0 of adapter.headerLayout. The observer and onClick fetch it
        // there by position.
        val headerView = layoutInflater.inflate(R.layout.recycler_header_evaluation_list, null)
        headerView.tv_01.setOnClickListener(this)
        headerView.tv_02.setOnClickListener(this)
        headerView.tv_03.setOnClickListener(this)
        adapter.addHeaderView(headerView)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // Keeps the header and its filter tabs visible when the empty view replaces the list.
        adapter.headerWithEmptyEnable = true
        adapter.loadMoreModule?.setOnLoadMoreListener(this)
        // Subscribed after the adapter and header exist, because the observer writes into both.
        observeEvaluations()
    }

    private fun observeEvaluations() {
        viewModel.getEvaluations().observe(this, Observer<Result<String>> {
            // Dismissed first, so a failure does not leave the popup on screen.
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    val evaluation =
                        Gson().fromJson(it.data, GoodsEvaluation::class.java)
                    // The !! below assumes the header added in initView is still at position 0.
                    val headerView = adapter.headerLayout?.getChildAt(0)

                    id_toolbar.title = "商品评价（${evaluation.evaluate_num}）"
                    headerView!!.tv_01.text = "好评${evaluation.good_num}"
                    headerView.tv_02.text = "中评${evaluation.middle_num}"
                    headerView.tv_03.text = "差评${evaluation.bad_num}"
                    // The approval rate is formatted by NumberFormatter and followed by "%".
                    headerView.tv_04.text = "${NumberFormatter.format(evaluation.good_percent)}%好评度"

                    // Uses the local page counter. On page 1 the list is replaced, and fewer than
                    // 10 items means nothing more exists. For example, 7 reviews end loading at
                    // once.
                    if (page == 1) {
                        adapter.setNewData(evaluation.evaluate_info as MutableList<GoodsEvaluation.EvaluateInfo>)
                        if (evaluation.evaluate_info.size < 10) {
                            adapter.loadMoreModule?.loadMoreEnd()
                        }
                    } else {
                        // An empty later page closes the current load and then marks the end of
                        // the list.
                        if (evaluation.evaluate_info.isEmpty()) {
                            adapter.loadMoreModule?.loadMoreComplete()
                            adapter.loadMoreModule?.loadMoreEnd()
                        } else {
                            adapter.addData(evaluation.evaluate_info)
                            adapter.loadMoreModule?.loadMoreComplete()
                        }
                    }
                    adapter.setEmptyView(R.layout.lib_layout_empty_view)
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

    override fun onClick(v: View) {
        val headerView = adapter.headerLayout?.getChildAt(0)
        // Each tab highlights itself and resets the other two to the plain style. It then stores
        // its type, goes back to page 1 and reloads with the popup shown.
        when (v.id) {
            R.id.tv_01 -> {
                (v as TextView).setTextColor(Color.parseColor("#ffe1232e"))
                v.setBackgroundResource(R.drawable.shape_evaluation_checked_type)
                headerView!!.tv_02.setTextColor(Color.parseColor("#ff666666"))
                headerView.tv_02.setBackgroundResource(R.drawable.shape_search_flow_item_bg)
                headerView.tv_03.setTextColor(Color.parseColor("#ff666666"))
                headerView.tv_03.setBackgroundResource(R.drawable.shape_search_flow_item_bg)

                type = 1
                page = 1
                val arrayMap = ArrayMap<String, Any>()
                // Always true at this point. The check keeps this map the same shape as in
                // onResume and onLoadMore.
                if (type > 0) {
                    arrayMap["type"] = type
                }
                arrayMap["page"] = page
                arrayMap["pageSize"] = 10
                arrayMap["sg_id"] = goodId
                loadingView.show()
                viewModel.loadEvaluations(arrayMap)
            }
            R.id.tv_02 -> {
                (v as TextView).setTextColor(Color.parseColor("#ffe1232e"))
                v.setBackgroundResource(R.drawable.shape_evaluation_checked_type)
                headerView!!.tv_01.setTextColor(Color.parseColor("#ff666666"))
                headerView.tv_01.setBackgroundResource(R.drawable.shape_search_flow_item_bg)
                headerView.tv_03.setTextColor(Color.parseColor("#ff666666"))
                headerView.tv_03.setBackgroundResource(R.drawable.shape_search_flow_item_bg)

                type = 2
                page = 1
                val arrayMap = ArrayMap<String, Any>()
                if (type > 0) {
                    arrayMap["type"] = type
                }
                arrayMap["page"] = page
                arrayMap["pageSize"] = 10
                arrayMap["sg_id"] = goodId
                loadingView.show()
                viewModel.loadEvaluations(arrayMap)
            }
            R.id.tv_03 -> {
                (v as TextView).setTextColor(Color.parseColor("#ffe1232e"))
                v.setBackgroundResource(R.drawable.shape_evaluation_checked_type)
                headerView!!.tv_02.setTextColor(Color.parseColor("#ff666666"))
                headerView.tv_02.setBackgroundResource(R.drawable.shape_search_flow_item_bg)
                headerView.tv_01.setTextColor(Color.parseColor("#ff666666"))
                headerView.tv_01.setBackgroundResource(R.drawable.shape_search_flow_item_bg)

                type = 3
                page = 1
                val arrayMap = ArrayMap<String, Any>()
                if (type > 0) {
                    arrayMap["type"] = type
                }
                arrayMap["page"] = page
                arrayMap["pageSize"] = 10
                arrayMap["sg_id"] = goodId
                loadingView.show()
                viewModel.loadEvaluations(arrayMap)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The current type is kept, so coming back to the screen reloads page 1 with the same
        // filter.
        page = 1
        val arrayMap = ArrayMap<String, Any>()
        if (type > 0) {
            arrayMap["type"] = type
        }
        arrayMap["page"] = page
        arrayMap["pageSize"] = 10
        arrayMap["sg_id"] = goodId
        loadingView.show()
        viewModel.loadEvaluations(arrayMap)
    }

    override fun onLoadMore() {
        val arrayMap = ArrayMap<String, Any>()
        // Unlike full reloads, load-more does not show the loading popup.
        if (type > 0) {
            arrayMap["type"] = type
        }
        // Pre-increment: with page at 2, this sends page 3 and leaves page at 3.
        arrayMap["page"] = ++page
        arrayMap["pageSize"] = 10
        arrayMap["sg_id"] = goodId
        viewModel.loadEvaluations(arrayMap)
    }
}
