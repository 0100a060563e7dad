/*
 * Shows one tab's goods in a RecyclerView backed by a TabAdapter. It reads a title and two ids
 * from its arguments, then asks HotViewModel for either a paged filter query or a single specials
 * list, and renders the LiveData results. setupRecyclerView builds the adapter, adds an optional
 * featured header and a footer, sends the first request and then attaches the observers. The page
 * field is shared state: onLoadMore raises it, the observers read it to decide between replacing
 * and appending, and a failed later page lowers it again. Both the header cards and the list rows
 * open GoodsDetailActivity with the item's id.
 */
package com.rc.ksb.ui.home.tab

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.collection.ArrayMap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.google.gson.Gson
import com.rc.common.base.BaseFragment
import com.rc.common.bean.Result
import com.rc.common.widget.NiceImageView
import com.rc.ksb.R
import com.rc.ksb.bean.HomeItemGoods
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.goods.GoodsDetailActivity
import com.rc.ksb.ui.home.hot.HotViewModel
import com.rc.ksb.ui.home.tab.adapter.TabAdapter

import unnamed.DisplayUtils
import com.bumptech.glide.Glide
import unnamed.Logger
import com.rc.common.util.failLoadingPage

class TabFragment() : BaseFragment(), View.OnClickListener, OnLoadMoreListener, OnItemClickListener {

    /**
     * Tab label. When it equals "精选", the tab gets the featured header with three cards, and the
     * observers fill that header.
     */
    private var title = ""
    /**
     * Sent as gc_id only when above 0. It is passed to loadGoodsSpecials unchanged.
     */
    private var categoryId = 0
    /**
     * A value above 0 selects the paged filter path and is sent as indexItem_id. A value of 0 or
     * below selects the specials path.
     */
    private var itemId = 0

    /**
     * One-based number of the last filter page requested. At 1 results replace the list; above 1
     * they are appended.
     */
    private var page = 1
    /**
     * Assigned in setupRecyclerView, so it exists only after the view has been created.
     */
    private lateinit var adapter: TabAdapter
    /**
     * Assigned in onCreateView, which runs before onViewCreated, so it is ready when
     * setupRecyclerView uses it.
     */
    private lateinit var viewModel: HotViewModel


    /**
     * With no arguments the defaults stay in place: an empty title and both ids 0. That means the
     * specials path with no featured header.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString("title", "")
            // Key "id" holds the category, as written by newInstance's id parameter.
            categoryId = it.getInt("id")
            itemId = it.getInt("itemId")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Scoped to the fragment rather than its view, so one ViewModel serves every view this
        // fragment creates.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(HotViewModel::class.java)
        return inflater.inflate(R.layout.fragment_tab, container, false)
    }


    /**
     * setupRecyclerView calls requireView(), so it can only run here, once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // Reset on every view creation, so a recreated view starts again from page 1 with a new
        // adapter.
        page = 1
        adapter = TabAdapter()
        if ("精选" == title) {
            // The header background comes from the host's currentColor. This assumes the host is a
            // TabActivity and that the string is one Color.parseColor accepts, such as "#RRGGBB".
            val activity = activity as TabActivity
            val headerView =
                layoutInflater.inflate(R.layout.recycler_header_home_hot_tab, null)
            headerView.findViewById<View>(R.id.bg_top)
                .setBackgroundDrawable(ColorDrawable(Color.parseColor(activity.currentColor)))
            // All three cards route to onClick, which maps cv_01, cv_02 and cv_03 to list
            // positions 0, 1 and 2.
            headerView.findViewById<CardView>(R.id.cv_01).setOnClickListener(this)
            headerView.findViewById<CardView>(R.id.cv_02).setOnClickListener(this)
            headerView.findViewById<CardView>(R.id.cv_03).setOnClickListener(this)
            // The header becomes child 0 of adapter.headerLayout, which is where the observers
            // look it up.
            adapter.addHeaderView(headerView)
        }
        // A 20 dp white spacer appears after the last row whether or not the tab is featured.
        adapter.addFooterView(createFooterView())
        // The layout manager is set first; the same RecyclerView is looked up again below to
        // attach the adapter.
        with(requireView().findViewById<RecyclerView>(R.id.recyclerView)) {
            layoutManager = LinearLayoutManager(context)
        }
        with(requireView().findViewById<RecyclerView>(R.id.recyclerView)) {
            // The qualifier is needed because inside this with block a bare adapter would mean
            // RecyclerView.adapter.
            adapter = this@TabFragment.adapter
        }
        // Only takes effect when the adapter exposes a load-more module; otherwise onLoadMore is
        // never wired.
        adapter.loadMoreModule?.setOnLoadMoreListener(this)
        adapter.setOnItemClickListener(this)
        // Example: itemId 5 and categoryId 0 send {indexItem_id=5, page=1, pageSize=10}. With
        // categoryId 7, gc_id=7 is added.
        if (itemId > 0) {
            val params = ArrayMap<String, Any>()
            params["indexItem_id"] = itemId
            params["page"] = page
            // Page size 10 matches the size onLoadMore requests for later pages.
            params["pageSize"] = 10
            if (categoryId > 0) {
                params["gc_id"] = categoryId
            }
            viewModel.loadFilter(params)
        } else {
            // Specials path loads one list by categoryId and is never paged; onLoadMore ends it at
            // once.
            viewModel.loadGoodsSpecials(categoryId)
        }
        // The request goes out before observing. LiveData hands an active observer the latest
        // value, so a result that arrives first is still delivered.
        observeViewModel()
    }

    private fun observeViewModel() {
        // Results are handled on the main thread through LiveData, observed per view: a view made
        // again gets its own pair, not one more. Success carries a JSON array string that is
        // parsed into HomeItemGoods.
        viewModel.filterData.observe(viewLifecycleOwner, Observer { result ->
            when (result) {
                is Result.Success -> {
                    // The raw JSON is logged before parsing.
                    Logger.log(result.data)
                    // The TypeToken's type carries the generic element type, so Gson builds
                    // HomeItemGoods objects rather than plain maps.
                    val listData = Gson().fromJson<List<HomeItemGoods>>(
                        result.data, HotGoodsListToken().type
                    )
                    // A first page replaces the rows and fills the header; any later page goes to
                    // the append branch below.
                    if (page == 1) {
                        adapter.setNewData(listData as MutableList<HomeItemGoods>)
                        // the featured tab shows the first three goods in the header cards
                        if ("精选" == title) {
                            // Child 0 exists because the header is added in setupRecyclerView
                            // under this same title check.
                            val headerView = adapter.headerLayout?.getChildAt(0)!!
                            // The heading is the host activity's title followed by the featured
                            // suffix.
                            headerView.findViewById<TextView>(R.id.tv_text).text =
                                "${activity?.title}精选"
                            // The list size picks how many cards are filled. One item hides cards
                            // 2 and 3; two items hide card 3; three or more fill all three from
                            // items 0 to 2. An empty list leaves the cards unchanged.
                            if (listData.size == 1) {
                                headerView.findViewById<CardView>(R.id.cv_02).visibility =
                                    View.INVISIBLE
                                headerView.findViewById<CardView>(R.id.cv_03).visibility =
                                    View.INVISIBLE
                                // Glide crops head_image into the card image, showing the loading
                                // drawable while it loads and the error drawable if it fails.
                                Glide.with(context!!).load(listData[0].head_image).centerCrop()
                                    .error(R.drawable.ic_vector_drawable_image_error)
                                    .placeholder(R.drawable.ic_vector_drawable_loading)
                                    .into(headerView.findViewById<NiceImageView>(R.id.iv_01))
                                // The price gets a yuan prefix. The sold line wraps sales_number,
                                // so a value of 12 reads "已售12件".
                                headerView.findViewById<TextView>(R.id.tv_01).text =
                                    "￥" + listData[0].price
                                headerView.findViewById<TextView>(R.id.tv_sold_01).text =
                                    "已售" + listData[0].sales_number + "件"
                            } else if (listData.size == 2) {
                                headerView.findViewById<CardView>(R.id.cv_03).visibility =
                                    View.INVISIBLE
                                Glide.with(context!!).load(listData[0].head_image).centerCrop()
                                    .placeholder(R.drawable.ic_vector_drawable_loading)
                                    .error(R.drawable.ic_vector_drawable_image_error)
                                    .into(headerView.findViewById<NiceImageView>(R.id.iv_01))
                                headerView.findViewById<TextView>(R.id.tv_01).text =
                                    "￥" + listData[0].price
                                headerView.findViewById<TextView>(R.id.tv_sold_01).text =
                                    "已售" + listData[0].sales_number + "件"
                                Glide.with(context!!).load(listData[1].head_image).centerCrop()
                                    .placeholder(R.drawable.ic_vector_drawable_loading)
                                    .error(R.drawable.ic_vector_drawable_image_error)
                                    .into(headerView.findViewById<NiceImageView>(R.id.iv_02))
                                headerView.findViewById<TextView>(R.id.tv_02).text =
                                    "￥" + listData[1].price
                                headerView.findViewById<TextView>(R.id.tv_sold_02).text =
                                    "已售" + listData[1].sales_number + "件"
                            } else if (listData.size >= 3) {
                                Glide.with(context!!).load(listData[0].head_image).centerCrop()
                                    .placeholder(R.drawable.ic_vector_drawable_loading)
                                    .error(R.drawable.ic_vector_drawable_image_error)
                                    .into(headerView.findViewById<NiceImageView>(R.id.iv_01))
                                headerView.findViewById<TextView>(R.id.tv_01).text =
                                    "￥" + listData[0].price
                                headerView.findViewById<TextView>(R.id.tv_sold_01).text =
                                    "已售" + listData[0].sales_number + "件"
                                Glide.with(context!!).load(listData[1].head_image).centerCrop()
                                    .placeholder(R.drawable.ic_vector_drawable_loading)
                                    .error(R.drawable.ic_vector_drawable_image_error)
                                    .into(headerView.findViewById<NiceImageView>(R.id.iv_02))
                                headerView.findViewById<TextView>(R.id.tv_02).text =
                                    "￥" + listData[1].price
                                headerView.findViewById<TextView>(R.id.tv_sold_02).text =
                                    "已售" + listData[1].sales_number + "件"
                                Glide.with(context!!).load(listData[2].head_image).centerCrop()
                                    .placeholder(R.drawable.ic_vector_drawable_loading)
                                    .error(R.drawable.ic_vector_drawable_image_error)
                                    .into(headerView.findViewById<NiceImageView>(R.id.iv_03))
                                headerView.findViewById<TextView>(R.id.tv_03).text =
                                    "￥" + listData[2].price
                                headerView.findViewById<TextView>(R.id.tv_sold_03).text =
                                    "已售" + listData[2].sales_number + "件"
                            }
                        }
                    } else {
                        // An empty later page completes and then ends loading, so the module shows
                        // that there is no more data and stops calling onLoadMore.
                        if (listData.isEmpty()) {
                            adapter.loadMoreModule?.loadMoreComplete()
                            adapter.loadMoreModule?.loadMoreEnd()
                        } else {
                            // Rows are appended before completing, so the next scroll to the end
                            // can ask for the following page.
                            adapter.addData(listData)
                            adapter.loadMoreModule?.loadMoreComplete()
                        }
                    }
                    // Set after each success; the adapter shows it while it holds no rows.
                    adapter.setEmptyView(R.layout.lib_layout_empty_view)
                }
                is Result.Failure -> {
                    // On failure only the message is shown; existing rows and the header stay as
                    // they are.
                    showToast(result.msg)
                }
                else -> {}
            }
            // A failed later page goes back one; the retry footer asks for it again.
            if (adapter.loadMoreModule.failLoadingPage(result)) page--
        })
        // Same handling as the filter observer, but fed by loadGoodsSpecials. Here page stays 1, so only
        // the replace branch is reached.
        viewModel.goodsSpecialsData.observe(viewLifecycleOwner, Observer { result ->
            when (result) {
                is Result.Success -> {
                    Logger.log(result.data)
                    // Same element type as the filter observer uses, supplied by a separate token
                    // class.
                    val listData = Gson().fromJson<List<HomeItemGoods>>(
                        result.data, TabGoodsListToken().type
                    )
                    if (page == 1) {
                        // Always reached on this path, since onLoadMore never raises page when
                        // itemId is 0 or below.
                        adapter.setNewData(listData as MutableList<HomeItemGoods>)
                        if ("精选" == title) {
                            // Same header lookup and card filling as the filter observer, with the
                            // same size rules.
                            val headerView = adapter.headerLayout?.getChildAt(0)!!
                            headerView.findViewById<TextView>(R.id.tv_text).text =
                                "${activity?.title}精选"
                            if (listData.size == 1) {
                                headerView.findViewById<CardView>(R.id.cv_02).visibility =
                                    View.INVISIBLE
                                headerView.findViewById<CardView>(R.id.cv_03).visibility =
                                    View.INVISIBLE
                                Glide.with(context!!).load(listData[0].head_image).centerCrop()
                                    .error(R.drawable.ic_vector_drawable_image_error)
                                    .placeholder(R.drawable.ic_vector_drawable_loading)
                                    .into(headerView.findViewById<NiceImageView>(R.id.iv_01))
                                headerView.findViewById<TextView>(R.id.tv_01).text =
                                    "￥" + listData[0].price
                                headerView.findViewById<TextView>(R.id.tv_sold_01).text =
                                    "已售" + listData[0].sales_number + "件"
                            } else if (listData.size == 2) {
                                headerView.findViewById<CardView>(R.id.cv_03).visibility =
                                    View.INVISIBLE
                                Glide.with(context!!).load(listData[0].head_image).centerCrop()
                                    .placeholder(R.drawable.ic_vector_drawable_loading)
                                    .error(R.drawable.ic_vector_drawable_image_error)
                                    .into(headerView.findViewById<NiceImageView>(R.id.iv_01))
                                headerView.findViewById<TextView>(R.id.tv_01).text =
                                    "￥" + listData[0].price
                                headerView.findViewById<TextView>(R.id.tv_sold_01).text =
                                    "已售" + listData[0].sales_number + "件"
                                Glide.with(context!!).load(listData[1].head_image).centerCrop()
                                    .placeholder(R.drawable.ic_vector_drawable_loading)
                                    .error(R.drawable.ic_vector_drawable_image_error)
                                    .into(headerView.findViewById<NiceImageView>(R.id.iv_02))
                                headerView.findViewById<TextView>(R.id.tv_02).text =
                                    "￥" + listData[1].price
                                headerView.findViewById<TextView>(R.id.tv_sold_02).text =
                                    "已售" + listData[1].sales_number + "件"
                            } else if (listData.size >= 3) {
                                Glide.with(context!!).load(listData[0].head_image).centerCrop()
                                    .placeholder(R.drawable.ic_vector_drawable_loading)
                                    .error(R.drawable.ic_vector_drawable_image_error)
                                    .into(headerView.findViewById<NiceImageView>(R.id.iv_01))
                                headerView.findViewById<TextView>(R.id.tv_01).text =
                                    "￥" + listData[0].price
                                headerView.findViewById<TextView>(R.id.tv_sold_01).text =
                                    "已售" + listData[0].sales_number + "件"
                                Glide.with(context!!).load(listData[1].head_image).centerCrop()
                                    .placeholder(R.drawable.ic_vector_drawable_loading)
                                    .error(R.drawable.ic_vector_drawable_image_error)
                                    .into(headerView.findViewById<NiceImageView>(R.id.iv_02))
                                headerView.findViewById<TextView>(R.id.tv_02).text =
                                    "￥" + listData[1].price
                                headerView.findViewById<TextView>(R.id.tv_sold_02).text =
                                    "已售" + listData[1].sales_number + "件"
                                Glide.with(context!!).load(listData[2].head_image).centerCrop()
                                    .placeholder(R.drawable.ic_vector_drawable_loading)
                                    .error(R.drawable.ic_vector_drawable_image_error)
                                    .into(headerView.findViewById<NiceImageView>(R.id.iv_03))
                                headerView.findViewById<TextView>(R.id.tv_03).text =
                                    "￥" + listData[2].price
                                headerView.findViewById<TextView>(R.id.tv_sold_03).text =
                                    "已售" + listData[2].sales_number + "件"
                            }
                        }
                    } else {
                        if (listData.isEmpty()) {
                            adapter.loadMoreModule?.loadMoreComplete()
                            adapter.loadMoreModule?.loadMoreEnd()
                        } else {
                            adapter.addData(listData)
                            adapter.loadMoreModule?.loadMoreComplete()
                        }
                    }
                    adapter.setEmptyView(R.layout.lib_layout_empty_view)
                }
                is Result.Failure -> {
                    // No page rollback here, because this path never advanced page.
                    showToast(result.msg)
                }
                else -> {}
            }
        })
    }

    /**
     * Builds a plain full-width View 20 dp high with a white background. Because it uses
     * context!!, it may only be called while the fragment is attached.
     */
    private fun createFooterView(): View {
        val view = View(context)
        view.setBackgroundResource(R.color.white)
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            DisplayUtils.dpToPx(context!!, 20f)
        )
        return view
    }

    /**
     * Called by the adapter's load-more module when the user scrolls to the end of the list.
     */
    override fun onLoadMore() {
        if (itemId > 0) {
            val params = ArrayMap<String, Any>()
            params["indexItem_id"] = itemId
            // Pre-increment, so the request carries the next page. After page 1 it sends 2. If
            // that fails, the observer lowers page back to 1, and a retry sends 2 again.
            params["page"] = ++page
            params["pageSize"] = 10
            if (categoryId > 0) {
                params["gc_id"] = categoryId
            }
            viewModel.loadFilter(params)
        } else {
            // The specials path has no further pages, so load-more finishes immediately.
            adapter.loadMoreModule?.loadMoreComplete()
            adapter.loadMoreModule?.loadMoreEnd()
        }
    }

    /**
     * Reads the item through the fragment's own adapter rather than the parameter, so it gets a
     * typed HomeItemGoods. Its id is passed as "goodId".
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val data = this@TabFragment.adapter.getItem(position)
        val intent = Intent(context, GoodsDetailActivity::class.java)
        intent.putExtra("goodId", data.id)
        startActivity(intent)
    }

    /**
     * Card ids map to list positions 0, 1 and 2, matching how the header was filled from the first
     * page. A card without goods there yet (page loading, empty or failed) does nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.cv_01 -> {
                val intent = Intent(context, GoodsDetailActivity::class.java)
                intent.putExtra("goodId", adapter.getItemOrNull(0)?.id ?: return)
                startActivity(intent)
            }
            R.id.cv_02 -> {
                val intent = Intent(context, GoodsDetailActivity::class.java)
                intent.putExtra("goodId", adapter.getItemOrNull(1)?.id ?: return)
                startActivity(intent)
            }
            R.id.cv_03 -> {
                val intent = Intent(context, GoodsDetailActivity::class.java)
                intent.putExtra("goodId", adapter.getItemOrNull(2)?.id ?: return)
                startActivity(intent)
            }
        }
    }

    companion object TabFragmentFactory {
        /**
         * Defaults of 0 mean "not set": itemId 0 selects the specials path, and id 0 omits gc_id from
         * filter requests.
         */
        fun newInstance(title: String, itemId: Int = 0, id: Int = 0): TabFragment {
            // The arguments are stored in a Bundle so a fragment the system recreates through the
            // no-argument constructor gets them back in onCreate.
            val fragment = TabFragment()
            val args = Bundle()
            args.putString("title", title)
            args.putInt("itemId", itemId)
            args.putInt("id", id)
            fragment.arguments = args
            return fragment
        }
    }
}
