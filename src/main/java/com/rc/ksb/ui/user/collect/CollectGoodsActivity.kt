/*
 * Shows the user's collected goods in a list and lets them remove several at once. onCreate builds
 * the CollectViewModel and a loading popup, then initView sets up the RecyclerView, starts the
 * first load and subscribes to both LiveData results. A successful list load is parsed from JSON
 * into the adapter, and a successful cancel triggers a fresh load. The edit label switches the
 * adapter between browsing and edit mode; in edit mode the delete button joins the checked rows'
 * ids for cancelCollectGoods after a confirm dialog.
 */
package com.rc.ksb.ui.user.collect

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.CollectGoodsBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.user.adapter.CollectGoodsAdapter

class CollectGoodsActivity :BaseActivity(),View.OnClickListener{

    lateinit var adapter: CollectGoodsAdapter
    lateinit var viewModel: CollectViewModel
    /**
     * Shared by both requests: it is shown just before loadGoodsCollectList or cancelCollectGoods
     * and dismissed at the top of each observer callback, whether the result is a success or a
     * failure.
     */
    lateinit var loadingView: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collect_goods)
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(CollectViewModel::class.java)
        loadingView = XPopup.Builder(this).asLoading()
        initView()
    }

    fun initView() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_edit).setOnClickListener(this)
        findViewById<Button>(R.id.btn_delete).setOnClickListener(this)
        adapter = CollectGoodsAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        val drawable =
            ContextCompat.getDrawable(this, R.drawable.lib_shape_line_divider_transparent_1)
        val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(drawable!!)  //容易报空指针异常
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(itemDecoration)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Loading starts before observeViewModel subscribes. LiveData hands its latest value to a
        // new observer, so a result set before the observe call is still delivered.
        loadingView.show()
        viewModel.loadGoodsCollectList()
        observeViewModel()
    }

    fun observeViewModel() {
        viewModel.goodsCollectListData.observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    // The anonymous TypeToken subclass keeps the element type, which a plain List
                    // class would lose to erasure, so Gson can build CollectGoodsBean items from
                    // the JSON string in it.data.
                    val type = object : TypeToken<List<CollectGoodsBean>>() {}.type
                    val list = Gson().fromJson<List<CollectGoodsBean>>(it.data, type)
                    adapter.setNewData(list as MutableList<CollectGoodsBean>)
                    // With an empty list, the adapter shows layout_empty_collect in place of rows.
                    adapter.setEmptyView(R.layout.layout_empty_collect)
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })
        viewModel.cancelCollectGoodsData.observe(this, Observer {
            loadingView.dismiss()
            when(it){
                is Result.Success ->{
                    showToast("删除"+"成功")
                    // Reloads so removed goods leave the list. The popup is not shown again for
                    // this reload.
                    viewModel.loadGoodsCollectList()
                }
                is Result.Failure ->{
                    showToast(it.msg)
                }
                else -> {}
            }

        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> {
                finish()
            }
            R.id.tv_edit -> {
                // The label text is the only record of the mode. Reading the idle label means edit
                // mode is off, so this branch turns it on and shows fl_layout.
                if ("管理" == findViewById<TextView>(R.id.tv_edit).text.toString()) {
                    findViewById<TextView>(R.id.tv_edit).text = "完成"
                    findViewById<TextView>(R.id.tv_edit).setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.main_color
                        )
                    )
                    findViewById<FrameLayout>(R.id.fl_layout).visibility = View.VISIBLE
                    adapter.setEditMode(true)
                    // A full rebind makes every visible row redraw for the new mode.
                    adapter.notifyDataSetChanged()
                } else {
                    findViewById<TextView>(R.id.tv_edit).text = "管理"
                    findViewById<TextView>(R.id.tv_edit).setTextColor(Color.parseColor("#222222"))
                    findViewById<FrameLayout>(R.id.fl_layout).visibility = View.GONE
                    adapter.setEditMode(false)
                    adapter.notifyDataSetChanged()
                }
            }
            R.id.btn_delete ->{
                var ids = ""
                val checkedGoods = ArrayList<CollectGoodsBean>()
                for (bean in adapter.data) {
                    if (bean.checked) {
                        checkedGoods.add(bean)
                    }
                }
                for (bean in checkedGoods) {
                    // Each id is followed by a comma, so checked ids 3 and 7 give "3,7,".
                    ids += bean.id.toString()+","
                }
                // An empty ids means no row was checked, so no dialog opens and no request is
                // sent.
                if(!TextUtils.isEmpty(ids)){
                    XPopup.Builder(this).asConfirm("提示", "您确认删除吗？",object : OnConfirmListener{
                        override fun onConfirm() {
                            loadingView.show()
                            // Dropping the last character removes the trailing comma, turning
                            // "3,7," into "3,7". The non-empty check above guarantees there is a
                            // character to drop.
                            viewModel.cancelCollectGoods(ids.substring(0,ids.length-1))
                        }
                    }
                        ).show()
                }else{
                    showToast("您还没有选择要删除的商品")
                }

            }
        }
    }
}
