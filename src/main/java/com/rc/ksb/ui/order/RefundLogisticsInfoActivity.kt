package com.rc.ksb.ui.order

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ArrayAdapter

import androidx.collection.ArrayMap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.gson.Gson
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.ClassBean
import com.rc.ksb.factory.ViewModelFactory

import kotlinx.android.synthetic.main.activity_refund_logistics_info.*

import unnamed.CacheManager
import com.lxj.xpopup.XPopup

/**
 * 退货物流填写
 */
class RefundLogisticsInfoActivity : BaseActivity() {

    private lateinit var viewModel: OrderStateViewModel
    private var refundId = 0
    private lateinit var expressNames: ArrayList<String>
    private var expressList = ArrayList<ClassBean>()
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var loadingView: LoadingPopupView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refund_logistics_info)
        val extras = intent.extras
        if (extras != null) {
            // refundId stays 0 when the intent has no extras, and getInt also returns 0 when the
            // key is missing.
            refundId = extras.getInt("refundId")
        }
        viewModel = ViewModelProviders.of(this,
            ViewModelFactory()).get(OrderStateViewModel::class.java)
        loadingView = XPopup.Builder(this).asLoading()
        initViews()
    }

    private fun initViews() {
        id_toolbar.setNavigationOnClickListener { v: View? -> finish() }
        expressNames = ArrayList()
        // The express company list is read from the cache first. It is requested from the view
        // model only when the cached string is null or empty, and the delivery observer then fills
        // the spinner.
        val json: String? = CacheManager.get(this)
            .getString("expressList")
        if (!TextUtils.isEmpty(json)) {
            expressList = Gson().fromJson(json, CachedExpressListTypeToken().type)
            expressNames.clear()
            for (classBean in expressList) {
                expressNames.add(classBean.name)
            }
            adapter =
                ArrayAdapter(this, android.R.layout.simple_list_item_1,
                    expressNames)
            spinner.adapter = adapter
        } else {
            loadingView.show()
            viewModel.loadExpressCompanies()
        }

        et_02.onFocusChangeListener = View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
            ll_02.isSelected = hasFocus
        }
        btn_submit.setOnClickListener { v: View? ->
            // Null while the list has not loaded, which matches no company.
            val selectedItem = spinner.selectedItem?.toString()
            val selected: MutableList<ClassBean> = ArrayList()
            // Companies are matched by display name. If several share a name, all are collected
            // and only the first one's id is sent.
            for (express in expressList) {
                if (express.name == selectedItem) {
                    selected.add(express)
                }
            }
            // This is empty when the spinner text matches no entry in expressList.
            if (selected.isEmpty()) {
                showToast("请您选择快递公司")
                return@setOnClickListener
            }
            val text = et_02.text.toString()
            // The tracking number is only checked for emptiness. Text made only of spaces passes.
            if (TextUtils.isEmpty(text)) {
                et_02.error = "快递单号不能为空"
                et_02.requestFocus()
                return@setOnClickListener
            }
            // invoice_no is the typed tracking number and express_id is the id of the matched
            // company.
            val params = ArrayMap<String, Any>()
            params["invoice_no"] = text
            params["express_id"] = selected[0].id
            loadingView.show()
            viewModel.sendRefundGoods(refundId, params)
        }
        observeViewModel()
    }

    private fun observeViewModel() {
        viewModel.expressCompanies.observe(this, Observer { response: Result<String>? ->
            loadingView.dismiss()
            if (response is Result.Success) {
                // Replaces expressList and rebuilds the adapter, so the submit lookup uses the
                // freshly loaded list.
                val list = Gson().fromJson<ArrayList<ClassBean>>(response.data,
                    ExpressListTypeToken().type)
                expressList = list
                expressNames.clear()
                for (classBean in list) {
                    expressNames.add(classBean.name)
                }
                adapter =
                    ArrayAdapter(this, android.R.layout.simple_list_item_1,
                        expressNames)
                spinner.adapter = adapter
            } else if (response is Result.Failure) {
                showToast(response.msg)
            }
        })
        // Only a successful submit closes the screen. A failure keeps it open with the server
        // message, so the user can submit again.
        viewModel.sendRefundGoodsResult.observe(this, Observer { response: Result<String>? ->
            loadingView.dismiss()
            if (response is Result.Success) {
                showToast("提交发货成功")
                finish()
            } else if (response is Result.Failure) {
                showToast(response.msg)
            }
        })
    }
}
