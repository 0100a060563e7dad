/*
 * Lists the shops the user follows, lets them unfollow several at once, and opens a shop when a
 * row is tapped. initView configures the RecyclerView, starts loadShopCollectList and registers
 * this activity for button clicks and row taps, then subscribes to the results.
 * shopCollectListData fills the adapter with ShopBean rows parsed from JSON, and a successful
 * cancelCollectShopData triggers a reload. Edit mode, checked rows and the comma-joined id string
 * follow the same path as the goods screen.
 */
package com.rc.ksb.ui.user.collect

import android.content.Intent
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
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.ShopBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.shop.ShopActivity
import com.rc.ksb.ui.user.adapter.CollectShopAdapter
import unnamed.Logger

class CollectShopActivity : BaseActivity(), View.OnClickListener,OnItemClickListener {

    lateinit var adapter: CollectShopAdapter
    lateinit var viewModel: CollectViewModel
    /**
     * Shown before each request and dismissed at the start of every observer callback, on success
     * or failure.
     */
    lateinit var loadingView: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collect_shop)
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(CollectViewModel::class.java)
        loadingView = XPopup.Builder(this).asLoading()
        initView()
    }

    fun initView() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_edit).setOnClickListener(this)
        findViewById<Button>(R.id.btn_delete).setOnClickListener(this)
        adapter = CollectShopAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        val drawable =
            ContextCompat.getDrawable(this, R.drawable.lib_shape_line_divider_transparent_1)
        val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(drawable!!)  //容易报空指针异常
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(itemDecoration)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        loadingView.show()
        viewModel.loadShopCollectList()
        // Row taps reach onItemClick in this activity. The listener is set before any data
        // arrives, so the first rows delivered are already tappable.
        adapter.setOnItemClickListener(this)
        observeViewModel()
    }

    fun observeViewModel() {
        viewModel.shopCollectListData.observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    // Logs the raw JSON string before it is parsed.
                    Logger.log(it.data)
                    // The TypeToken subclass carries the List<ShopBean> element type past erasure,
                    // so Gson builds ShopBean objects and not generic maps.
                    val type = object : TypeToken<List<ShopBean>>() {}.type
                    val list = Gson().fromJson<List<ShopBean>>(it.data, type)
                    adapter.setNewData(list as MutableList<ShopBean>)
                    // If the parsed list is empty, layout_empty_collect is shown in place of rows.
                    adapter.setEmptyView(R.layout.layout_empty_collect)
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })
        viewModel.cancelCollectShopData.observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    showToast("删除" + "成功")
                    // Refetches so unfollowed shops drop out of the list. The loading popup stays
                    // hidden during this reload.
                    viewModel.loadShopCollectList()
                }
                is Result.Failure -> {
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
                // The current label text decides the direction of the toggle. The idle label turns
                // edit mode on and reveals fl_layout, and any other text turns it off.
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
                    // notifyDataSetChanged rebinds every row so each one redraws for the new edit
                    // mode.
                    adapter.notifyDataSetChanged()
                } else {
                    findViewById<TextView>(R.id.tv_edit).text = "管理"
                    findViewById<TextView>(R.id.tv_edit).setTextColor(Color.parseColor("#222222"))
                    findViewById<FrameLayout>(R.id.fl_layout).visibility = View.GONE
                    adapter.setEditMode(false)
                    adapter.notifyDataSetChanged()
                }
            }
            R.id.btn_delete -> {
                var ids = ""
                val checkedShops = ArrayList<ShopBean>()
                // Only shops whose checked flag is set are gathered, and each contributes one id.
                for (bean in adapter.data) {
                    if (bean.checked) {
                        checkedShops.add(bean)
                    }
                }
                for (bean in checkedShops) {
                    // With checked ids 4 and 9, ids becomes "4,9,".
                    ids += bean.id.toString() + ","
                }
                // No checked shop leaves ids empty, so a toast is shown instead of the confirm
                // dialog.
                if (!TextUtils.isEmpty(ids)) {
                    XPopup.Builder(this).asConfirm("提示", "您确认删除吗？", object : OnConfirmListener {
                        override fun onConfirm() {
                            loadingView.show()
                            // Cutting the final character strips the trailing comma, so "4,9," is
                            // sent as "4,9".
                            viewModel.cancelCollectShop(ids.substring(0, ids.length - 1))
                        }
                    }
                    ).show()
                } else {
                    showToast("您还没有选择要取消关注的店铺")
                }

            }
        }
    }

    /**
     * Reads the row through this.adapter rather than the parameter, whose BaseQuickAdapter<*, *>
     * type would give an untyped item. The ShopBean id goes to ShopActivity under the "shopId"
     * extra.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val bean = this.adapter.getItem(position)
        val intent = Intent(this, ShopActivity::class.java)
        intent.putExtra("shopId", bean.id)
        startActivity(intent)
    }
}
