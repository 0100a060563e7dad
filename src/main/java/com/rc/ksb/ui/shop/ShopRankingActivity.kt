/*
 * Shows a shop ranking list that can be filtered by a sort tab and by a shop category. On start it
 * asks the view model for the category list and a first list of shops, then observes both results.
 * Categories fill a local list that is handed to the category popup, and shop results replace the
 * adapter's data and close the loading popup. The three sort labels and the chosen category share
 * state through sortType and categoryId, which loadShops turns into the query map. The fourth
 * label toggles the category popup, whose listeners either reset the label or set the category and
 * reload.
 */
package com.rc.ksb.ui.shop

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.collection.ArrayMap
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
import com.rc.common.widget.DrawableTextView
import com.rc.ksb.R
import com.rc.ksb.bean.ClassBean
import com.rc.ksb.bean.ShopBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.home.child.widget.ClassificationPopupView
import com.rc.ksb.ui.recommend.adapter.GoodShopAdapter
import kotlinx.android.synthetic.main.activity_shop_ranking.*
import unnamed.DisplayUtils
import unnamed.Logger
import unnamed.StatusBarUtils2
import com.lxj.xpopup.enums.PopupPosition

/**
 * 店铺排行
 */
class ShopRankingActivity : BaseActivity(), View.OnClickListener {

    /**
     * Chosen sort tab: 0 for tv_01, 1 for tv_02 and 2 for tv_03. loadShops maps it to a query key.
     */
    private var sortType: Int = 0
    /**
     * Chosen category id. At 0, its start value, the category key is left out of the query.
     */
    private var categoryId: Int = 0
    /**
     * True while the category popup is open. The dismiss listener set in onClick also clears it.
     */
    private var classificationExpanded: Boolean = false
    // The class popup on show, which a second tap on the label closes.
    private var classificationPopup: ClassificationPopupView? = null
    private lateinit var adapter: GoodShopAdapter
    private lateinit var viewModel: ShopViewModel
    private lateinit var loadingView: LoadingPopupView
    /**
     * Filled from the category result and passed to each new category popup. It stays empty until
     * that result arrives.
     */
    private var classList = ArrayList<ClassBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_ranking)
        // Built through ViewModelFactory because ShopViewModel takes a repository in its
        // constructor.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(ShopViewModel::class.java)
        loadingView = XPopup.Builder(this)
            .asLoading()
        // initViews uses loadingView, so loadingView must be built first.
        initViews()
    }

    private fun initViews() {
        id_toolbar.setNavigationOnClickListener { finish() }
        StatusBarUtils2.initToolbar(this, "店铺排行", id_toolbar)
        tv_01.setOnClickListener(this)
        tv_02.setOnClickListener(this)
        tv_03.setOnClickListener(this)
        tv_04.setOnClickListener(this)
        adapter = GoodShopAdapter()
        recyclerView.let {
            it.layoutManager = LinearLayoutManager(this)
            it.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL).apply {
                setDrawable(ContextCompat.getDrawable(this@ShopRankingActivity, R.drawable.lib_shape_line_divider_transparent_1)!!)
            })
            it.adapter = adapter
        }
        // Marks the first sort tab as chosen, to match sortType 0 at start.
        tv_01.setTextColor(Color.parseColor("#E1232E"))

        // Only the shops observer dismisses this loading popup; the category result leaves it
        // open.
        loadingView.show()
        viewModel.loadShopClasses()
        // This is the same query loadShops builds for sortType 0 with no category: has_coupon=1
        // and nothing else.
        val args = ArrayMap<String, Any>()
        args["has_coupon"] = 1
        viewModel.loadFilteredShops(args)

        // Observers registered after the loads still receive the latest value once they become
        // active, because LiveData delivers it then.
        observeViewModel()
    }

    private fun observeViewModel() {
        viewModel.getShopClassesLive().observe(this, Observer {
            when (it) {
                is Result.Success -> {
                    classList.clear()
                    Logger.log(it.data)
                    val list = Gson().fromJson<List<ClassBean>>(it.data, ClassBeanListTypeToken().type)
                    // Empty data parses to null: no classes.
                    classList.addAll(list ?: emptyList())
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })
        viewModel.getFilteredShopsLive().observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    Logger.log(it.data)
                    val list = Gson().fromJson<List<ShopBean>>(it.data, ShopBeanListTypeToken().type)
                    // Gson builds an ArrayList for a List type, so this cast holds for parsed
                    // data; empty data parses to null, an empty list.
                    adapter.setNewData(list as MutableList<ShopBean>?)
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
            R.id.tv_01 -> {
                // Each sort tab sets its code, highlights itself, greys the other two and reloads
                // shops. The current category is kept.
                sortType = 0
                tv_01.setTextColor(Color.parseColor("#E1232E"))
                tv_02.setTextColor(Color.parseColor("#333333"))
                tv_03.setTextColor(Color.parseColor("#333333"))
                loadShops()
            }
            R.id.tv_02 -> {
                sortType = 1
                tv_02.setTextColor(Color.parseColor("#E1232E"))
                tv_01.setTextColor(Color.parseColor("#333333"))
                tv_03.setTextColor(Color.parseColor("#333333"))
                loadShops()
            }
            R.id.tv_03 -> {
                sortType = 2
                tv_03.setTextColor(Color.parseColor("#E1232E"))
                tv_02.setTextColor(Color.parseColor("#333333"))
                tv_01.setTextColor(Color.parseColor("#333333"))
                loadShops()
            }
            R.id.tv_04 -> {
                // The cast holds only if tv_04 is a DrawableTextView in the layout.
                val tv = v as DrawableTextView
                val builder = XPopup.Builder(this)
                builder.atView(tv)
                builder.popupPosition(PopupPosition.Bottom)
                // A new popup is built on every tap. It is seeded with the label's text and the
                // current class list.
                val popupView = ClassificationPopupView(this).apply {
                    setSelectedText(tv.text.toString())
                    setClassList(classList)
                    setDismissListener(object : ClassificationPopupView.DismissListener {
                        // Restores the label's closed look and clears the flag, so the next tap
                        // opens the popup again.
                        override fun dismiss() {
                            tv.setTextColor(Color.parseColor("#333333"))
                            val dp16 = DisplayUtils.dpToPx(this@ShopRankingActivity, 16f)
                            tv.setDrawable(2, ContextCompat.getDrawable(this@ShopRankingActivity, R.drawable.lib_ic_arrow_down), dp16, dp16)
                            classificationExpanded = false
                        }
                    })
                    setSelectListener(object : ClassificationPopupView.SelectListener {
                        override fun onSelect(bean: ClassBean?) {
                            // A null selection changes nothing. Otherwise the category is set and
                            // shops reload under the current sort.
                            if (bean != null) {
                                tv.text = bean.name
                                categoryId = bean.id
                                loadShops()
                            }
                        }
                    })
                }
                builder.asCustom(popupView)
                // On a closing tap, the label is restored and the popup saved on the opening tap
                // is dismissed; the popup built on this tap is not shown.
                if (classificationExpanded) {
                    tv.setTextColor(Color.parseColor("#333333"))
                    val dp16 = DisplayUtils.dpToPx(this, 16f)
                    tv.setDrawable(2, ContextCompat.getDrawable(this, R.drawable.lib_ic_arrow_down), dp16, dp16)
                    classificationExpanded = false
                    classificationPopup?.dismiss()
                } else {
                    // On an opening tap, the label is highlighted, its arrow flips up, and this
                    // popup is kept for the closing tap.
                    classificationExpanded = true
                    tv.setTextColor(ContextCompat.getColor(this, R.color.main_color))
                    val dp16 = DisplayUtils.dpToPx(this, 16f)
                    tv.setDrawable(2, ContextCompat.getDrawable(this, R.drawable.ic_arrow_up_red), dp16, dp16)
                    classificationPopup = popupView
                    popupView.show()
                }
            }
        }
    }

    /**
     * Builds the query from both filters. For example, sortType 2 with categoryId 7 gives gc_id=7
     * and order=2, while sortType 0 with categoryId 0 gives only has_coupon=1.
     */
    private fun loadShops() {
        val args = ArrayMap<String, Any>()
        if (categoryId > 0) {
            args["gc_id"] = categoryId
        }
        when (sortType) {
            0 -> args["has_coupon"] = 1
            1 -> args["order"] = 1
            2 -> args["order"] = 2
        }
        // Shown on each reload and hidden when the next shop result arrives.
        loadingView.show()
        viewModel.loadFilteredShops(args)
    }
}
