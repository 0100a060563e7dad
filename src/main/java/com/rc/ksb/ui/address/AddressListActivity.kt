/*
 * Shows the user's saved addresses in a RecyclerView and sends add, edit, delete and set-default
 * requests through AddressViewModel. Each request shows the shared loading popup, and its result
 * arrives through one of five LiveData observers registered in bindListeners. A successful change
 * does not edit the rows directly: it triggers loadList(), and the list observer then parses the
 * JSON string with Gson, fills the adapter and hides the popup. onResume reloads the list each
 * time the screen becomes visible.
 */
package com.rc.ksb.ui.address

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.collection.ArrayMap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.AddressBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.address.adapter.AddressListAdapter
import com.rc.ksb.ui.address.widget.EditAddressView
import com.lxj.xpopup.interfaces.OnConfirmListener
import unnamed.StatusBarUtils2
import com.lxj.xpopup.XPopup
import unnamed.Logger
import org.greenrobot.eventbus.EventBus

/**
 * Lists saved addresses and, when started with the "choose" extra, lets the user pick one. Every
 * request starts with loadingView.show() before calling the ViewModel, and each path that ends a
 * request calls loadingView.dismiss().
 */
class AddressListActivity() : BaseActivity(),  OnItemClickListener {

    /**
     * Read once from the intent's "choose" extra in initViews and false by default, in which case
     * row taps do nothing.
     */
    private var chooseMode = false

    /**
     * Assigned in onCreate before initViews, because bindListeners subscribes to its LiveData
     * straight away.
     */
    private lateinit var viewModel: AddressViewModel
    /**
     * Created in initViews, which runs inside onCreate, so it exists before onResume first calls
     * show().
     */
    private lateinit var loadingView: LoadingPopupView
    private lateinit var adapter: AddressListAdapter

    /**
     * Only the confirm button sends the delete request, so dismissing the dialog sends nothing and
     * leaves the loading popup hidden.
     */
    fun showDeleteDialog(id: Int) {
        XPopup.Builder(this).asConfirm("提示", "您确认删除吗？", object : OnConfirmListener {
             override fun onConfirm() {
                loadingView.show()
                viewModel.deleteAddress(id)
            }

        }).show()
    }

    /**
     * The map is passed unchanged to the ViewModel, and its keys are whatever the caller builds.
     */
    fun updateAddress(map: ArrayMap<String, Any>) {
        loadingView.show()
        viewModel.updateAddress(map)
    }

    private fun bindListeners() {
        // Each click builds a new EditAddressView, so no field values carry over from an earlier
        // popup.
        findViewById<Button>(R.id.button).setOnClickListener {
            val builder = XPopup.Builder(this)
            builder.autoOpenSoftInput(true)
            val popupView = EditAddressView(this)
            popupView.setListener(object : EditAddressView.OnSubmitListener {
                override fun onSubmit(map: ArrayMap<String, Any>) {
                    loadingView.show()
                    viewModel.addAddress(map)
                }
            })
            // asCustom applies the builder's settings, including opening the soft keyboard, to
            // this popup before show() displays it.
            builder.asCustom(popupView)
            popupView.show()
        }
        // This observer calls dismiss() on every result, success or failure. The mutation observers
        // below rely on this: on success they call loadList() instead of dismiss(), so the reload
        // finishes the loading cycle.
        viewModel.getListResult().observe(this, Observer<Result<String>> { data ->
            loadingView.dismiss()
            if (data is Result.Success) {
                val addressBeans = Gson().fromJson<List<AddressBean>>(data.data,
                    object : TypeToken<List<AddressBean>>() {}.type)
                // An empty array only sets the empty view, and setNewData still runs, so rows from
                // an earlier load are cleared.
                if (addressBeans.isEmpty()) {
                    adapter.setEmptyView(R.layout.lib_layout_empty_view)
                }
                adapter.setNewData(addressBeans as MutableList<AddressBean>)
            } else if (data is Result.Failure) {
                showToast(data.msg)
            }
        })
        viewModel.getAddResult().observe(this, Observer<Result<String>> { data ->
            if (data is Result.Success) {
                // Here dismiss() is not called. It runs when the reload result arrives in the list
                // observer.
                viewModel.loadList()
                Logger.log(data.data)
            } else if (data is Result.Failure) {
                showToast(data.msg)
                loadingView.dismiss()
            } else {
                // Any Result that is neither Success nor Failure still ends the loading cycle
                // here, so the popup does not stay up.
                loadingView.dismiss()
            }
        })
        viewModel.getUpdateResult().observe(this, Observer<Result<String>> { data ->
            if (data is Result.Success) {
                viewModel.loadList()
            } else if (data is Result.Failure) {
                loadingView.dismiss()
                showToast(data.msg)
            } else {
                loadingView.dismiss()
            }
        })
        viewModel.getDefaultResult().observe(this, Observer<Result<String>> { data ->
            if (data is Result.Success) {
                viewModel.loadList()
            } else if (data is Result.Failure) {
                showToast(data.msg)
                loadingView.dismiss()
            } else {
                loadingView.dismiss()
            }
        })
        viewModel.getDeleteResult().observe(this, Observer<Result<String>> { it ->
            if (it is Result.Success) {
                // The toast appears before the reload finishes, and the popup stays until the list
                // observer receives the new list.
                showToast("删除成功")
                viewModel.loadList()
                Logger.log(it.data)
            } else if (it is Result.Failure) {
                loadingView.dismiss()
                showToast(it.msg)
            } else {
                loadingView.dismiss()
            }
        })
    }

    private fun initViews() {
        chooseMode = intent.getBooleanExtra("choose", false)
        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        StatusBarUtils2.initToolbar(this, "收货地址", toolbar, Color.parseColor("#333333"), 16)
        loadingView = XPopup.Builder(this).asLoading()
        adapter = AddressListAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        adapter.setOnItemClickListener(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        bindListeners()
    }

    fun setDefaultAddress(id: Int) {
        loadingView.show()
        viewModel.setDefaultAddress(id)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_list)
        // ViewModelFactory supplies the constructor argument. The provider returns the same
        // instance after a configuration change, so pending results survive rotation.
        viewModel = ViewModelProviders.of(this, ViewModelFactory())[AddressViewModel::class.java]
        initViews()
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // In choose mode, the tapped bean is passed to EventBus.getDefault().post() and the screen closes.
        if (chooseMode) {
            // this.adapter is needed because the parameter named adapter shadows the field, and
            // getItem returns the bean at the tapped position.
            val addressBean = this.adapter.getItem(position)
            EventBus.getDefault().post(addressBean)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and again on each return to this screen, so the list shows changes
        // made elsewhere. Each call pairs with the dismiss() in the list observer.
        loadingView.show()
        viewModel.loadList()
    }
}
