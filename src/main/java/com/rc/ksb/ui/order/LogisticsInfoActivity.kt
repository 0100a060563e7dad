/*
 * Shows the delivery tracking steps for one order as a list and lets the user open a chat with the
 * order's store. onCreate reads the order id from the intent, builds the view model and a loading
 * popup, then calls initViews. initViews sets up the list, shows the popup, asks the view model to
 * load delivery info and then registers the observer. On success the observer hides the popup,
 * parses the JSON into LogisticsInfo, keeps the store id and chat account for the chat button, and
 * fills the adapter; on failure it shows the error message.
 */
package com.rc.ksb.ui.order

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.LogisticsInfo
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.im.ChatActivity
import com.rc.ksb.ui.order.adapter.LogisticsInfoAdapter

import kotlinx.android.synthetic.main.activity_logistics_info.*

import unnamed.Logger

class LogisticsInfoActivity : BaseActivity() {

    private lateinit var viewModel: OrderStateViewModel
    /**
     * A value of 0 marks a missing order: onCreate closes the screen when the extra is absent or
     * 0.
     */
    private var orderId = 0

    /**
     * shopId and account are set only by a successful load. Until then account stays empty, so the
     * chat button shows an error toast instead of opening the chat.
     */
    private var shopId: Int = 0
    private var account: String = ""

    private lateinit var adapter: LogisticsInfoAdapter

    /**
     * Created in onCreate before initViews calls show(). The observer dismisses it for every
     * result, whether success or failure.
     */
    private lateinit var loadingView: LoadingPopupView

    /**
     * Registered after loadDeliverInfo is called; LiveData still hands a newly added observer its
     * latest value, so a result posted before this point is not lost.
     */
    private fun observeLogisticsInfo() {
        viewModel.deliverInfo.observe(this, Observer { result ->
            loadingView.dismiss()
            if (result is Result.Success) {
                Logger.log(result.data)
                // result.data holds a JSON string. Gson maps it onto LogisticsInfo, whose store
                // block supplies the id and chat account used below.
                val logisticsInfo: LogisticsInfo = Gson().fromJson(result.data, LogisticsInfo::class.java)
                shopId = logisticsInfo.store.id
                account = logisticsInfo.store.im_name
                adapter.setNewData(logisticsInfo.deliver_info as MutableList<LogisticsInfo.DeliverInfo>)
            } else if (result is Result.Failure) {
                showToast(result.msg)
            }
        })
    }

    private fun initViews() {
        tv_back.setOnClickListener {
            finish()
        }
        adapter = LogisticsInfoAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this, LinearLayout.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(this@LogisticsInfoActivity, R.drawable.lib_shape_line_divider_transparent_8)!!)
        })
        recyclerView.adapter = adapter
        // The popup is shown before the request starts, so it covers the whole time the load is
        // running.
        loadingView.show()
        viewModel.loadDeliverInfo(orderId)
        tv_chat.setOnClickListener {
            // TextUtils.isEmpty is true for both null and "". An empty account here means no
            // successful load has happened yet.
            if (!TextUtils.isEmpty(account)) {
                Intent(this, ChatActivity::class.java).apply {
                    putExtra("shopId", shopId)
                    putExtra("account", account)
                }.also {
                    startActivity(it)
                }
            } else {
                showToast("获取店铺信息异常")
            }
        }
        observeLogisticsInfo()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orderId = intent.getIntExtra("orderId", 0)
        // getIntExtra returns 0 when the extra is missing, so a missing id and an explicit 0 are
        // both rejected. The screen then finishes before the layout is inflated or any load
        // starts.
        if (orderId == 0) {
            showToast("数据异常，请您重试！")
            finish()
            return
        } else {
            setContentView(R.layout.activity_logistics_info)
            // The ViewModel is scoped to this activity through the factory, so it is kept across
            // configuration changes.
            viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(OrderStateViewModel::class.java)
            loadingView = XPopup.Builder(this).asLoading()
            initViews()
        }
    }

}
