/*
 * Shows the user's browsing history in pages of 10 rows, grouped under time headers, with a manage
 * mode for deleting several entries at once. `onResume` resets to page 1 and loads, and
 * `onLoadMore` moves to the next page. A single `footprintsResult` observer uses the shared
 * `pageIndex` to choose between rebuilding the list and appending to it. Deletion gathers the
 * checked rows, asks for confirmation, shows a loading popup and calls `deleteFootprints`; on
 * success the list is reloaded from page 1.
 */
package com.rc.ksb.ui.user.history

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.ArrayMap
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.HistoryRecord
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.user.UserCenterViewModel
import com.rc.ksb.ui.user.adapter.BrowseRecordAdapter
import unnamed.Logger
import com.rc.common.util.failLoadingPage

class BrowseRecordActivity : BaseActivity(), View.OnClickListener, OnLoadMoreListener {

    private lateinit var viewModel: UserCenterViewModel
    private lateinit var adapter: BrowseRecordAdapter
    private lateinit var loadingView: LoadingPopupView
    /**
     * This is the page most recently requested, starting at 1. The observer reads it to decide
     * whether a response replaces the list (page 1) or extends it.
     */
    private var pageIndex: Int = 1

    private fun observeViewModel() {
        viewModel.footprintsResult.observe(this, Observer {
            when(it) {
                is Result.Success -> {
                    Logger.log(it.data)
                    val list = Gson().fromJson<List<HistoryRecord>>(it.data, HistoryRecordListType().type)
                    // Page 1 flattens each record into a header row followed by its info rows; for
                    // example, records with 3 and 2 entries give 7 rows.
                    if (pageIndex == 1) {
                        adapter.data.clear()
                        for (record in list) {
                            adapter.addData(record)
                            adapter.addData(record.info)
                        }
                        adapter.notifyDataSetChanged()
                    } else {
                        for (record in list) {
                            // A header is added only if no existing header has the same
                            // `enter_time`. A group split across pages therefore stays under one
                            // header, while its info rows are still appended.
                            val sameTimeHeaders = adapter.data.filterIsInstance<HistoryRecord>().filter { it.enter_time == record.enter_time }
                            if (sameTimeHeaders.isEmpty()) adapter.addData(record)
                            adapter.addData(record.info)
                        }
                        adapter.loadMoreModule?.loadMoreComplete()
                        // An empty later page marks loading as finished, so the footer stops
                        // calling `onLoadMore`.
                        if (list.isEmpty()) adapter.loadMoreModule?.loadMoreEnd()
                    }
                    adapter.setEmptyView(R.layout.lib_layout_empty_view)
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
            // A failed later page goes back one; the retry footer asks for it again.
            if (adapter.loadMoreModule.failLoadingPage(it)) pageIndex--
        })
        viewModel.deleteFootprintsResult.observe(this, Observer {
            // The popup is closed for every delete result, success or failure.
            loadingView.dismiss() // 关闭弹窗
            when(it) {
                is Result.Success -> {
                    showToast("删除成功")
                    // Reloads from page 1, so the list is rebuilt without the deleted rows.
                    pageIndex = 1
                    // The request uses the same page and size keys as `onResume` and `onLoadMore`,
                    // so all three load the list in the same shape.
                    val map = ArrayMap<String, Any>()
                    map["page"] = pageIndex
                    map["pageSize"] = 10
                    viewModel.loadFootprints(map) // 获取刷新后的列表
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_edit).setOnClickListener(this)
        findViewById<Button>(R.id.btn_delete).setOnClickListener(this)
        adapter = BrowseRecordAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(this@BrowseRecordActivity)
            val drawable = ContextCompat.getDrawable(this@BrowseRecordActivity, R.drawable.lib_shape_line_divider_transparent_1)
            DividerItemDecoration(this@BrowseRecordActivity,RecyclerView.VERTICAL).run {
                setDrawable(drawable!!)
                addItemDecoration(this)
            }
            adapter = this@BrowseRecordActivity.adapter
        }
        adapter.loadMoreModule?.setOnLoadMoreListener(this)
        // Observers are attached in `onCreate`, before `onResume` issues the first load.
        observeViewModel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browse_record)
        // The loading popup is created before `initView`, because the delete confirmation shows it
        // later.
        loadingView = XPopup.Builder(this).asLoading()
        viewModel = ViewModelProviders.of(this,ViewModelFactory())[UserCenterViewModel::class.java]
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Each return to the foreground reloads from page 1, so the list reflects changes made on
        // other screens.
        pageIndex = 1
        val map = ArrayMap<String, Any>()
        map["page"] = pageIndex
        map["pageSize"] = 10
        viewModel.loadFootprints(map)
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.iv_back -> finish() // 返回
            R.id.tv_edit -> { // 管理 / 完成
                // The label text holds the mode: "管理" means not editing, so tapping it switches to
                // "完成", shows the delete bar and turns on selection in the adapter.
                if ("管理" == findViewById<TextView>(R.id.tv_edit).text.toString()) {
                    findViewById<TextView>(R.id.tv_edit).text = "完成"
                    findViewById<TextView>(R.id.tv_edit).setTextColor(ContextCompat.getColor(this,R.color.main_color))

                    findViewById<FrameLayout>(R.id.fl_layout).visibility = View.VISIBLE // 显示deleteButton
                    adapter.setEditMode(true)
                } else {
                    findViewById<TextView>(R.id.tv_edit).text = "管理"
                    findViewById<TextView>(R.id.tv_edit).setTextColor(Color.parseColor("#222222"))

                    findViewById<FrameLayout>(R.id.fl_layout).visibility = View.GONE // 隐藏deleteButton
                    adapter.setEditMode(false)
                }
            }
            R.id.btn_delete -> { // 删除
                var ids = ""
                // Item type 1 marks info rows. Only the checked ones are kept, and their ids are
                // joined with a trailing comma; ids 5 and 9 give "5,9,".
                adapter.data.filter { it.itemType == 1 }.filter { (it as HistoryRecord.Info).checked }
                        .forEach { ids += ("${(it as HistoryRecord.Info).id},") }
                // An empty string means nothing was checked, so no request is sent.
                if (!TextUtils.isEmpty(ids)) {
                    XPopup.Builder(this)
                            .asConfirm("提示", "您确认删除这些历史记录吗？", object : OnConfirmListener {
                                override fun onConfirm() {
                                    loadingView.show()
                                    // The trailing comma is dropped, sending "5,9" for the example
                                    // above.
                                    viewModel.deleteFootprints(ids.substring(0, ids.length - 1))
                                }
                            })
                            .show()
                } else {
                    showToast("您还没有选择要删除的记录")
                }
            }
        }
    }

    override fun onLoadMore() {
        // The page number is raised before the request so the observer treats the response as an
        // append.
        pageIndex++
        val map = ArrayMap<String, Any>()
        map["page"] = pageIndex
        map["pageSize"] = 10
        viewModel.loadFootprints(map)
    }
}
