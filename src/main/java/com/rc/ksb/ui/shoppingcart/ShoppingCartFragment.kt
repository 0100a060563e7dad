/*
 * Shows the shopping cart as a two-column grid: each store row is followed by its cart rows, and
 * then come a recommendation header and the recommended goods. The view model and its observers
 * are set up once in onCreate, the adapter is built per view in onViewCreated, and the cart is
 * reloaded on every resume while a user is logged in. Clicks gather the checked Cart rows from the
 * adapter's data and pass them to the view model to delete or to confirm an order. The replies
 * come back through LiveData observers, which close the shared loading popup, toast any failure
 * and then either rebuild the list or open ConfirmOrderActivity. The header checkbox works as
 * select-all, both on rows already shown and on carts that arrive later.
 */
package com.rc.ksb.ui.shoppingcart

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import androidx.collection.ArrayMap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.listener.GridSpanSizeLookup
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.base.BaseFragment
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.bean.OrderConfirmBean
import com.rc.ksb.bean.ShoppingCartBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.account.AccountActivity
import com.rc.ksb.ui.order.ConfirmOrderActivity
import com.rc.ksb.ui.shoppingcart.adapter.ShoppingCartAdapter
import kotlinx.android.synthetic.main.fragment_shopping_cart.*
import unnamed.DisplayUtils
import unnamed.StatusBarUtils
import unnamed.UserManager2
import unnamed.Logger
import org.greenrobot.eventbus.EventBus

/**
 * The fragment is the click listener for the select-all checkbox, the edit label, the commit
 * button and the delete button, and onClick tells them apart by view id.
 */
class ShoppingCartFragment : BaseFragment(), View.OnClickListener {

    /**
     * Assigned in setupRecyclerView, so it is replaced each time the view is created; onResume and
     * every observer use whichever adapter is current.
     */
    lateinit var adapter: ShoppingCartAdapter
    lateinit var viewModel: ShoppingCartViewModel
    /**
     * One popup is shared by the load, delete and confirm requests. It is shown before each
     * request and dismissed by the matching observer.
     */
    lateinit var loadingView: LoadingPopupView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        StatusBarUtils.setLightMode(activity)
        StatusBarUtils.setColor(activity, Color.WHITE)
        // Built again for each view; the !! throws if the fragment has no context at this point.
        loadingView = XPopup.Builder(context!!).asLoading()
        return inflater.inflate(R.layout.fragment_shopping_cart, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must exist before onViewCreated, since setupRecyclerView hands this instance to the
        // adapter. Observed once per fragment, not per view: a view made again would otherwise
        // add another set of observers and get the last results (a settle) replayed.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(
                ShoppingCartViewModel::class.java
        )
        setupObservers()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so coming back from AccountActivity after a login, or from
        // ConfirmOrderActivity, fetches the cart again.
        if (UserManager2.isLoggedIn()) {
            loadingView.show()
            viewModel.loadCart()
        } else {
            // A cart loaded before the session ended is not shown.
            adapter.setNewData(mutableListOf())
            adapter.setEmptyView(R.layout.layout_please_sign_in)
            // The sign-in button is looked up inside the empty view that was just set, and it is
            // wired only if that layout exists.
            val emptyLayout: FrameLayout? = adapter.emptyLayout
            if (null != emptyLayout) {
                emptyLayout.findViewById<View>(R.id.btn_login)?.setOnClickListener {
                    val intent = Intent(context, AccountActivity::class.java)
                    startActivity(intent)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun setupRecyclerView() {
        adapter = ShoppingCartAdapter()
        adapter.setViewModel(viewModel)
        adapter.isEditMode = true
        // Two spans match SpanSizeLookup, which gives each recommended item one span and every
        // other row both.
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        adapter.setGridSpanSizeLookup(SpanSizeLookup)
        recyclerView.addItemDecoration(createItemDecoration())
        recyclerView.adapter = adapter
        tv_edit.setOnClickListener(this)
        btn_commit.setOnClickListener(this)
        btn_delete.setOnClickListener(this)
        checkbox.setOnClickListener(this)
    }

    // Adds spacing around the items of view type 3
    fun createItemDecoration() = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            val adapter = parent.adapter ?: return
            val viewType = adapter.getItemViewType(position)
            if (ShoppingCartAdapter.TYPE_GOOD_THINGS == viewType) {
                // For example, if the 12dp margin converts to 36px, an item gets 72px on top and
                // 36px on the left and right, and nothing below.
                val margin = DisplayUtils.dpToPx(parent.getContext(), 12f)
                outRect.top = (margin * 2f).toInt()
                outRect.left = margin
                outRect.right = margin
            }
        }
    }

    /**
     * Switches on the edit label's current text. The first label hides the total and checkout and
     * shows delete, then changes to the second label. The second label undoes this. Any other text
     * changes nothing, and btn_collect stays hidden in both modes.
     */
    fun setEditMode(text: String) {
        if ("编辑" == text) {
            tv_edit.text = "完成"
            tv_01.visibility = View.GONE
            tv_total_money.visibility = View.GONE
            btn_commit.visibility = View.GONE
            btn_collect.visibility = View.GONE
            btn_delete.visibility = View.VISIBLE
        } else if ("完成" == text) {
            tv_edit.text = "编辑"
            tv_01.visibility = View.VISIBLE
            tv_total_money.visibility = View.VISIBLE
            btn_commit.visibility = View.VISIBLE
            btn_collect.visibility = View.GONE
            btn_delete.visibility = View.GONE
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.checkbox -> {
                val checkBox: CheckBox = v as CheckBox
                val data = adapter.data
                // When the box is checked, only carts that are not lowered from shelf are checked
                // and stores are left alone. When it is unchecked, every store and cart is
                // cleared. For example, three carts with one lowered gives two checked.
                for (any in data) {
                    if (any is ShoppingCartBean.Store) {
                        if (!checkBox.isChecked) {
                            any.isChecked = checkBox.isChecked
                        }
                    } else if (any is ShoppingCartBean.Cart) {
                        if (checkBox.isChecked) {
                            if (!any.is_lowerShelf) {
                                any.isChecked = checkBox.isChecked
                            }
                        } else {
                            any.isChecked = checkBox.isChecked
                        }
                    }
                }
                // The flags are changed in place on the entries, so the whole list is redrawn to
                // show them.
                adapter.notifyDataSetChanged()
            }
            R.id.tv_edit -> {
                setEditMode(tv_edit.text.toString())
            }
            R.id.btn_delete -> {
                // The cast depends on every TYPE_GOODS entry being a Cart, as the cart load adds
                // them.
                val checkedCarts = adapter.data.filter {
                    it.itemType == ShoppingCartAdapter.TYPE_GOODS && (it as ShoppingCartBean.Cart).isChecked
                }

                // When nothing is checked, delete does nothing and shows no message.
                if (!checkedCarts.isEmpty()) {
                    loadingView.show()
                    viewModel.deleteCarts(checkedCarts)
                }
            }
            R.id.btn_commit -> {
                val checkedCarts = adapter.data.filter {
                    it.itemType == ShoppingCartAdapter.TYPE_GOODS && (it as ShoppingCartBean.Cart).isChecked
                }
                if (!checkedCarts.isEmpty()) {
                    var cartIds: String = ""
                    for (any in checkedCarts) {
                        any as ShoppingCartBean.Cart
                        // For example, cart 5 with amount 2 and cart 9 with amount 1 give
                        // "5|2,9|1,", and the trailing comma is cut below to leave "5|2,9|1".
                        cartIds += "${any.id}|${any.amount},"
                    }
                    val param = ArrayMap<String, Any>()
                    // This is safe because the list is non-empty here, so at least one comma was
                    // appended.
                    cartIds = cartIds.substring(0, cartIds.length - 1)
                    param["cart_id"] = cartIds
                    param["if_cart"] = 1
                    loadingView.show()
                    Logger.log(Gson().toJson(param))
                    // The reply arrives through confirmOrderResult, which opens ConfirmOrderActivity on
                    // success.
                    viewModel.confirmOrder(param)
                } else {
                    showToast("您还没选择商品")
                }
            }
        }
    }

    fun setupObservers() {
        observeViewModel()
    }

    fun observeViewModel() {
        // The fragment is the owner, so this observer lives as long as the fragment, not its view.
        viewModel.getLoadResult().observe(this, Observer {
            // This runs first, so the popup closes for every kind of result.
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    // Recommendations are requested only after a successful cart load. They come
                    // back through recommendGoodsResult, which appends a RecommendHeader and the goods to
                    // the adapter.
                    val params = ArrayMap<String, Any>()
                    // Asks for the first page of 20 recommended goods.
                    params["page"] = 1
                    params["pageSize"] = 20
                    params["recommond"] = 1
                    viewModel.loadRecommendGoods(params)

                    Logger.log(it.data)
                    // it.data is a JSON string that is parsed into the cart, with its stores and
                    // each store's cart_list.
                    val shoppingCartBean = Gson().fromJson(it.data, ShoppingCartBean::class.java)

                    if (shoppingCartBean.store_list.isEmpty()) {
                        // setNewData replaces every row, including recommendations appended
                        // earlier, before the empty view is set.
                        adapter.setNewData(shoppingCartBean.store_list as MutableList<MultiItemEntity>)
                        adapter.setEmptyView(R.layout.lib_layout_empty_view)
                    } else {
                        // The list is rebuilt flat, with each store row followed by its cart rows.
                        // Itemtype checks elsewhere depend on this layout. The list is told of the
                        // clearing, so the rows added next start from an empty list.
                        adapter.data.clear()
                        adapter.notifyDataSetChanged()
                        shoppingCartBean.store_list.forEach { store ->
                            if ((requireView().findViewById<CheckBox>(R.id.checkbox)).isChecked) {
                                store.isChecked = false
                                store.cart_list.forEach { cart ->
                                    if (!cart.is_lowerShelf) {
                                        cart.isChecked = true
                                    }
                                }
                            }
                            // Adding the store and then its carts gives the order Store, Cart,
                            // Cart, Store, Cart, and so on.
                            adapter.addData(store)
                            adapter.addData(store.cart_list)
                        }
                    }
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {
                    loadingView.dismiss()
                }
            }
        })
        // A successful amount change is only logged; the list is not reloaded here.
        viewModel.getChangeAmountResult().observe(this, Observer {
            when (it) {
                is Result.Success -> {
                    Logger.log(it.data)
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })
        viewModel.getTotalPrice().observe(this, Observer {
            // The total from the view model is shown after a yuan sign, for example 12.5 is shown
            // as "￥12.5".
            requireView().findViewById<TextView>(R.id.tv_total_money).text = "￥$it"
        })
        // On success the popup is left open. The reload that follows closes it through the load
        // observer, and select-all is cleared first so the reloaded carts come in unchecked.
        viewModel.getDeleteResult().observe(this, Observer {
            when (it) {
                is Result.Success -> {
                    showToast("删除成功")
                    val checkboxView: CheckBox = requireView().findViewById(R.id.checkbox)
                    checkboxView.isChecked = false
                    viewModel.loadCart()
                }
                is Result.Failure -> {
                    showToast(it.msg)
                    loadingView.dismiss()
                }
                else -> {
                    loadingView.dismiss()
                }
            }
        })
        viewModel.getConfirmOrderResult().observe(this, Observer {
            loadingView.dismiss()
            if (it is Result.Success) {
                Logger.log(it.data)
                val result = Gson().fromJson(it.data, OrderConfirmBean::class.java)
                // A sticky post stays in EventBus after delivery, so ConfirmOrderActivity can
                // still receive the parsed order after it starts.
                EventBus.getDefault().postSticky(result)
                val intent = Intent(context, ConfirmOrderActivity::class.java)
                startActivity(intent)
            } else if (it is Result.Failure) {
                showToast(it.msg)
            }
        })

        viewModel.getRecommendGoodsResult().observe(this, Observer {
            when (it) {
                is Result.Success -> {
                    // The header and goods are appended to the end of the current list. The next
                    // cart load clears them along with everything else.
                    val recommendGoods = Gson().fromJson(it.data, HomeBean::class.java)

                    adapter.addData(RecommendHeader())
                    adapter.addData(recommendGoods.data)
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })
    }

    // List entry of view type 4, placed before the recommended goods
    private class RecommendHeader : MultiItemEntity {

        /**
         * Fixed at the title type, so the adapter and SpanSizeLookup treat it as a full-width row.
         */
        override val itemType: Int
            get() = ShoppingCartAdapter.TYPE_GOOD_THINGS_TITLE
    }

    // Items of view type 3 take one of the two grid columns, all others the full row
    private object SpanSizeLookup : GridSpanSizeLookup {
        /**
         * For example, two recommended items share one row, while each store, cart or header row
         * takes both spans.
         */
        override fun getSpanSize(gridLayoutManager: GridLayoutManager, viewType: Int, position: Int) =
                if (viewType == ShoppingCartAdapter.TYPE_GOOD_THINGS) 1 else 2
    }
}
