/*
 * Shows a paged list of store coupons for one goods class, fetched through CouponViewModel and
 * rendered by ShopCouponAdapter. onResume resets to page 1 and requests it, and onLoadMore asks
 * for the following page; both requests send page, pageSize 10 and gc_id. The couponList observer
 * parses the returned JSON and either replaces the list (page 1) or appends to it. Child taps open
 * goods details, or claim or use a coupon, and a successful claim reloads page 1. Observers are
 * attached once, on the first onResume, after onCreateView has created the view model.
 */
package com.rc.ksb.ui.home.coupon

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.collection.ArrayMap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rc.common.base.BaseFragment
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.ShopGoodsCoupon
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.goods.GoodsDetailActivity
import com.rc.ksb.ui.home.coupon.adapter.ShopCouponAdapter
import com.rc.ksb.ui.shop.ShopActivity

import unnamed.Logger
import com.rc.common.util.failLoadingPage

class CollectCouponFragment : BaseFragment(), OnLoadMoreListener,
    OnItemClickListener, OnItemChildClickListener {
    companion object {
        /**
         * The class id defaults to 0 when omitted, and onCreate copies it into classId.
         */
        fun newInstance(title: String, classId: Int = 0): CollectCouponFragment {
            val args = Bundle()
            args.putString("title", title)
            args.putInt("classId", classId)
            val fragment = CollectCouponFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Number of the most recently requested page. The observer compares it with 1 to choose
     * between replacing and appending.
     */
    private var page: Int = 1
    lateinit var viewModel: CouponViewModel
    lateinit var adapter: ShopCouponAdapter
    /**
     * Keeps observeViewModel to the first onResume, so returning to the fragment does not stack
     * duplicate observers.
     */
    private var needsInit: Boolean = true
    /**
     * Sent as gc_id with every coupon list request.
     */
    var classId: Int = 0

    /**
     * Needs the inflated view because of requireView. It runs from onViewCreated, so the adapter
     * exists before onResume issues the first request.
     */
    private fun setupRecyclerView() {
        adapter = ShopCouponAdapter()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        adapter.loadMoreModule?.setOnLoadMoreListener(this)
        adapter.setOnItemClickListener(this)
        adapter.setOnItemChildClickListener(this)
        // Only taps on these four ids reach onItemChildClick.
        adapter.addChildClickViewIds(R.id.iv_01, R.id.iv_02, R.id.iv_03, R.id.tv_12)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = arguments
        if (arguments != null) {
            arguments.getString("title", "")
            // getInt yields 0 when the key is absent.
            this.classId = arguments.getInt("classId")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Scoped to this fragment. observeViewModel and the requests in onResume rely on it being
        // assigned here first.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(CouponViewModel::class.java)

        return inflater.inflate(R.layout.fragment_collect_coupon, container, false)
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Row under the tap. Its goods entries at index 0, 1 and 2 feed the iv_01, iv_02 and iv_03
        // image slots.
        val coupon: ShopGoodsCoupon = this.adapter.getItem(position)
        when (view.id) {
            R.id.iv_01 -> {
                val intent = Intent(context, GoodsDetailActivity::class.java)
                intent.putExtra("goodId", coupon.goods[0].id)
                startActivity(intent)
            }
            R.id.iv_02 -> {
                val intent = Intent(context, GoodsDetailActivity::class.java)
                intent.putExtra("goodId", coupon.goods[1].id)
                startActivity(intent)
            }
            R.id.iv_03 -> {
                val intent = Intent(context, GoodsDetailActivity::class.java)
                intent.putExtra("goodId", coupon.goods[2].id)
                startActivity(intent)
            }
            R.id.tv_12 -> {
                val label = view as TextView
                // The button's current text picks the action. One value claims coupon.id, with the
                // outcome arriving on claimResult. The other opens ShopActivity for the coupon's
                // store_id. Any other text does nothing.
                when (label.text.toString()) {
                    "领取" -> {
                        viewModel.claimCoupon(coupon.id)
                    }
                    "去使用" -> {
                        val intent = Intent(context, ShopActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra("shopId", coupon.store_id)
                        startActivity(intent)
                    }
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

    private fun observeViewModel() {
        viewModel.couponList.observe(this, Observer { viewResult ->
            if (viewResult is Result.Success) {
                Logger.log(viewResult.data)
                // The result carries a JSON string. The TypeToken keeps the element type, so Gson
                // builds ShopGoodsCoupon objects rather than maps.
                val couponList =
                    Gson().fromJson<List<ShopGoodsCoupon>>(viewResult.data, object : TypeToken<List<ShopGoodsCoupon?>?>() {}.type)
                // Page 1 comes from onResume or a reload after a claim, so it replaces everything.
                // On a later page, an empty result ends load-more so the footer stops asking, and
                // a non-empty one is appended.
                if (this.page == 1) {
                    adapter.setNewData(couponList as MutableList<ShopGoodsCoupon>)
                } else {
                    if (couponList.isEmpty()) {
                        adapter.loadMoreModule?.loadMoreComplete()
                        adapter.loadMoreModule?.loadMoreEnd()
                    } else {
                        adapter.addData(couponList)
                        adapter.loadMoreModule?.loadMoreComplete()
                    }
                }
                // Set after every successful result. The adapter shows this layout only while its
                // list is empty.
                adapter.setEmptyView(R.layout.layout_empty_coupon)
            } else if (viewResult is Result.Failure) {
                showToast(viewResult.msg)
            }
            // A failed later page goes back one; the retry footer asks for it again.
            if (adapter.loadMoreModule.failLoadingPage(viewResult)) this.page--
        })
        viewModel.claimResult.observe(this, Observer { viewResult ->
            if (viewResult is Result.Success) {
                showToast("领取优惠券成功")
                // Reuses onResume to reset to page 1 and refetch so the claimed coupon's state
                // refreshes. needsInit is already false, so no observers are added again.
                onResume()
            } else if (viewResult is Result.Failure) {
                showToast(viewResult.msg)
            }
        })
    }

    override fun onLoadMore() {
        // Raised before the request. For example, after page 1 is shown, the first load-more asks
        // for page 2.
        this.page++
        val params = ArrayMap<String, Any>()
        params.put("page", this.page)
        params.put("pageSize", 10)
        params.put("gc_id", this.classId)
        viewModel.loadCouponList(params)
    }

    override fun onResume() {
        super.onResume()

        if (needsInit) {
            this.observeViewModel()
            needsInit = false
        }

        // Back to page 1 so the next result replaces the list instead of appending.
        this.page = 1
        val params = ArrayMap<String, Any>()
        params.put("page", this.page)
        params.put("pageSize", 10)
        params.put("gc_id", this.classId)
        viewModel.loadCouponList(params)
    }
}
