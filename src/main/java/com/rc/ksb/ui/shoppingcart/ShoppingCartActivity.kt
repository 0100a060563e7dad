/*
 * Shows the shopping cart as a two-column grid list, where each store header is followed by its
 * cart rows, and recommended goods are added below them. Setup runs in a fixed order: onCreate
 * builds the loading popup and the view model, then initViews creates the adapter and calls
 * initData. initData starts the cart load and registers the result observers. The footer checkbox
 * and the delete and commit buttons all work by scanning the adapter's mixed row list. Delete
 * leads to a fresh cart load. Commit posts the parsed order data and opens the order confirmation
 * screen.
 */
package com.rc.ksb.ui.shoppingcart

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.collection.ArrayMap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.bean.OrderConfirmBean
import com.rc.ksb.bean.ShoppingCartBean
import com.rc.ksb.bean.ShoppingCartBean.Cart
import com.rc.ksb.bean.ShoppingCartBean.Store
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.order.ConfirmOrderActivity
import com.rc.ksb.ui.shoppingcart.adapter.ShoppingCartAdapter
import kotlinx.android.synthetic.main.activity_shopping_cart.*
import unnamed.DisplayUtils
import org.greenrobot.eventbus.EventBus
import unnamed.Logger

/**
 * 购物车页面
 */
class ShoppingCartActivity : BaseActivity(), View.OnClickListener{

    /**
     * Passed to the adapter, so row actions can reach the view model too; the footer total comes
     * from its total price stream.
     */
    lateinit var viewModel: ShoppingCartViewModel

    /**
     * Holds a mixed list of Store rows, each followed by its Cart rows, then a title entry and
     * recommended goods; onClick filters this list by item type.
     */
    lateinit var adapter:ShoppingCartAdapter

    /**
     * Shown before a load, delete or order request, and dismissed by the matching result observer.
     */
    private lateinit var loadingView:LoadingPopupView

    /**
     * 订阅数据
     */
    private fun observeViewModel() {
        viewModel.getLoadResult().observe(this,  { result ->
            loadingView.dismiss()
            when (result) {
                is Result.Success -> {
                    val data = result.data
                    Logger.log(data)
                    val params = ArrayMap<String, Any>()
                    params["page"] = 1
                    params["pageSize"] = 20
                    params["recommond"] = 1
                    // Every successful cart load also requests recommendations (page 1, 20 items,
                    // recommond=1). The recommendGoodsResult observer appends them below the cart rows.
                    viewModel.loadRecommendGoods(params)
                    // The success data is a JSON string parsed into stores, each holding its cart
                    // list.
                    val shoppingCartBean:ShoppingCartBean = Gson().fromJson(data, ShoppingCartBean::class.java)
                    // With no stores, the adapter gets the empty list and an empty-state layout
                    // instead of rows.
                    if(shoppingCartBean.store_list.isEmpty()){
                        adapter.setNewData(shoppingCartBean.store_list as MutableList<MultiItemEntity>)
                        adapter.setEmptyView(R.layout.lib_layout_empty_view)
                    }else {
                        // Old rows are cleared before re-adding so a reload, such as after a
                        // delete, does not duplicate stores; the list is told, so the rows added
                        // next start from an empty list.
                        adapter.data.clear()
                        adapter.notifyDataSetChanged()
                        // When the footer checkbox is already checked, each reloaded store and all
                        // of its carts start out checked.
                        shoppingCartBean.store_list.forEach {
                            if (checkbox.isChecked){
                                if (checkbox.isChecked){
                                    it.isChecked = true
                                    it.cart_list.forEach {cart->
                                        cart.isChecked = true
                                    }
                                }
                            }
                            adapter.addData(it)
                            adapter.addData(it.cart_list)
                        }
                    }

                }
                is Result.Failure -> showToast(result.msg)
                else -> {}
            }
        })

        // A quantity change result is only logged on success; this observer does not refresh the
        // list.
        viewModel.getChangeAmountResult().observe(this, Observer { result ->
            when (result) {
                is Result.Success -> {
                    Logger.log(result.data)
                }
                is Result.Failure -> showToast(result.msg)
                else -> {}
            }
        })

        // The total is worked out in the view model; a value of 12.5 shows as "￥12.5".
        viewModel.getTotalPrice().observe(this, Observer { result ->
            tv_total_money.text = "￥$result"
        })

        // On success, select-all is cleared and the cart reloads; the loading popup stays up until
        // the load observer dismisses it.
        viewModel.getDeleteResult().observe(this, Observer { result ->
            when (result) {
                is Result.Success -> {
                    showToast("删除成功！")
                    checkbox.isChecked = false
                    viewModel.loadCart()
                }
                is Result.Failure -> {showToast(result.msg)
                    loadingView.dismiss()
                }
                else ->loadingView.dismiss()
            }
        })

        // The parsed order bean is posted as a sticky event before the next screen starts, so it
        // is still there when that screen subscribes.
        viewModel.getConfirmOrderResult().observe(this, Observer { result ->
            loadingView.dismiss()
            when (result) {
                is Result.Success -> {
                    val data = result.data
                    Logger.log(data)
                    val orderConfirmBean = Gson().fromJson(data, OrderConfirmBean::class.java)
                    EventBus.getDefault().postSticky(orderConfirmBean)
                    val intent = Intent(this@ShoppingCartActivity, ConfirmOrderActivity::class.java)
                    startActivity(intent)
                }
                is Result.Failure -> {
                    showToast(result.msg)
                }
                else -> {}
            }
        })

        // The title entry and the goods are appended after whatever rows are in the adapter when
        // this result arrives.
        viewModel.getRecommendGoodsResult().observe(this, Observer { result ->
            when (result) {
                is Result.Success -> {
                    val homeBean:HomeBean = Gson().fromJson(result.data, HomeBean::class.java)
                    // This entity carries only an item type; the adapter uses it to draw the
                    // section title row.
                    adapter.addData(object : MultiItemEntity {
                        override val itemType: Int
                            get() = ShoppingCartAdapter.TYPE_GOOD_THINGS_TITLE
                    })
                    adapter.addData(homeBean.data)
                }
                is Result.Failure -> showToast(result.msg)
                else -> {}
            }
        })
    }

    /**
     * 初始化RecyclerView的间隔线
     */
    private fun initItemDecoration(): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                    outRect: Rect,
                    view: View, parent: RecyclerView,
                    state: RecyclerView.State
            ) {
                val itemPosition = parent.getChildAdapterPosition(view)
                val adapter = parent.adapter
                if (adapter != null) {
                    val viewType = adapter.getItemViewType(itemPosition)
                    // 为类型3的项设置上、左、右间距
                    if (ShoppingCartAdapter.TYPE_GOOD_THINGS == viewType) {
                        // With 12dp at a density of 2.0 this gives 24px, so a recommended item
                        // gets 48px on top and 24px on each side.
                        val space = DisplayUtils.dpToPx(parent.context, 12f)
                        outRect.top = space * 2
                        outRect.left = space
                        outRect.right = space
                    }
                }
            }
        }
    }

    /**
     * 初始化控件
     */
    private fun initViews() {
        adapter = ShoppingCartAdapter()
        adapter.setViewModel(viewModel)
        // The adapter is put in edit mode here, before any data arrives.
        adapter.isEditMode = true
        // Two spans per row; SpanSizeLookup lets recommended goods sit two to a row, while every
        // other row spans both columns.
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        adapter.setGridSpanSizeLookup(SpanSizeLookup)
        recyclerView.addItemDecoration(initItemDecoration())
        recyclerView.adapter =adapter
        id_toolbar.setNavigationOnClickListener { finish() }
        tv_edit.setOnClickListener(this)
        btn_delete.setOnClickListener(this)
        btn_commit.setOnClickListener(this)
        checkbox.setOnClickListener(this)
        // Runs last, so the adapter and click listeners exist before any result reaches the
        // observers.
        initData()
    }

    /**
     * 更新状态
     */
    private fun updateEditMode(state:String){
        // state is the edit button's current label. "编辑" switches the footer to delete mode and
        // "完成" switches it back to checkout; any other label changes nothing. btn_collect stays
        // hidden in both modes.
        when (state) {
            "编辑" -> {
                tv_edit.text = "完成"
                tv_01.visibility = View.GONE
                tv_total_money.visibility = View.GONE
                btn_commit.visibility = View.GONE
                btn_collect.visibility = View.GONE
                btn_delete.visibility = View.VISIBLE
            }
            "完成" -> {
                tv_edit.text = "编辑"
                tv_01.visibility = View.VISIBLE
                tv_total_money.visibility = View.VISIBLE
                btn_commit.visibility = View.VISIBLE
                btn_collect.visibility = View.GONE
                btn_delete.visibility = View.GONE
            }
        }

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_edit -> {
                updateEditMode(tv_edit.text.toString())
            }
            R.id.btn_delete -> {
                // Only rows of the goods type are cast to Cart, so store, title and recommended
                // rows are skipped. If nothing is checked, no request is sent.
                val checkedCarts:MutableList<Cart> =  mutableListOf<Cart>()

                adapter.data.forEach{
                    if (it.itemType == ShoppingCartAdapter.TYPE_GOODS && (it as Cart).isChecked){
                        checkedCarts.add(it)
                    }
                }
                if (!checkedCarts.isNullOrEmpty()){
                    loadingView.show()
                    viewModel.deleteCarts(checkedCarts)
                }

            }
            R.id.btn_commit -> {
                val checkedCarts:MutableList<Cart> = mutableListOf<Cart>()

                adapter.data.forEach{
                    if (it.itemType == ShoppingCartAdapter.TYPE_GOODS && (it as Cart).isChecked){
                        checkedCarts.add(it)
                    }
                }

                if (!checkedCarts.isNullOrEmpty()){
                    // Each cart adds "id|amount,". For example, cart 5 with amount 2 and cart 8
                    // with amount 1 give "5|2,8|1,", and the final comma is cut to leave
                    // "5|2,8|1".
                    var ids=""
                    checkedCarts.forEach {
                        ids += it.id.toString() + "|" + it.amount.toString() + ","
                    }
                    val params = ArrayMap<String, Any>()
                    // The list is non-empty here, so ids always ends in a comma that substring can
                    // remove.
                    params["cart_id"] = ids.substring(0, ids.length - 1)
                    params["if_cart"] = 1
                    loadingView.show()
                    Logger.log(Gson().toJson(params))
                    viewModel.confirmOrder(params)
                }else{
                    showToast("您还没选择商品")
                }
            }

            R.id.checkbox -> {
                Logger.log("单击")
                // Checking selects every cart that is not lowered from shelf but leaves store
                // flags as they are. Unchecking clears every store and cart. Recommended rows are
                // never touched.
                val checkBox = v as CheckBox
                adapter.data.forEach{
                    when(it){
                        is Store ->{
                            if (!checkBox.isChecked){
                                it.isChecked = checkBox.isChecked
                            }
                        }
                        is Cart ->{
                            if (checkBox.isChecked){
                                if (!it.is_lowerShelf){
                                    it.isChecked = checkBox.isChecked
                                }
                            }else{
                                it.isChecked = checkBox.isChecked
                            }
                        }
                    }
                }
                // The flags are changed on the row objects in place, so the whole list is redrawn
                // to show them.
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * The loading popup is shown before the request so that the load observer can dismiss it.
     */
    private  fun initData(){
        loadingView.show()
        viewModel.loadCart()
        observeViewModel()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shopping_cart)
        // Must exist before initViews, because initData shows it.
        loadingView = XPopup.Builder(this).asLoading()
        // Must be created before initViews, which hands it to the adapter.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(ShoppingCartViewModel::class.java)
        initViews()
    }
}
