/*
 * Builds the user center screen: a header with the avatar, the name and four order-count badges, a
 * vertical menu list, and under it a two-column grid of recommended goods attached as the list's
 * footer. onCreateView creates UserCenterViewModel, and onViewCreated wires the views and starts
 * the recommended-goods load. onStart fetches user info only when logged in, and LiveData
 * observers fill the header, badges, menu sub-texts and grid from Gson-parsed results. onResume
 * repaints the header from the nickname and avatar cached in UserManager before fresh data
 * arrives. Each navigation goes through startActivityIfLoggedIn, and the root view, cast to
 * NestedScrollView, is scrolled back to the top after each update.
 */
package com.rc.ksb.ui.user

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.collection.ArrayMap
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.gson.Gson
import com.rc.common.base.BaseFragment
import com.rc.common.bean.Result
import com.rc.common.widget.NiceImageView
import com.rc.ksb.R
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.bean.UserCenterBean
import com.rc.ksb.bean.UserCenterItem
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.address.AddressListActivity
import com.rc.ksb.ui.im.MessageActivity
import com.rc.ksb.ui.order.OrderStateActivity
import com.rc.ksb.ui.setting.SettingActivity
import com.rc.ksb.ui.shoppingcart.adapter.ShoppingCartAdapter
import com.rc.ksb.ui.user.adapter.UserCenterAdapter
import com.rc.ksb.ui.user.collect.CollectGoodsActivity
import com.rc.ksb.ui.user.collect.CollectShopActivity
import com.rc.ksb.ui.user.coupon.CouponActivity
import com.rc.ksb.ui.user.history.BrowseRecordActivity

import unnamed.DisplayUtils
import unnamed.StatusBarUtils
import unnamed.UserManager
import unnamed.UserManager2
import com.bumptech.glide.Glide
import com.alibaba.android.arouter.launcher.ARouter

/**
 * Acts as the click listener for the six order views (onClick) and for the menu list's rows
 * (onItemClick).
 */
class UserCenterFragment : BaseFragment(), View.OnClickListener, OnItemClickListener {

    /**
     * Assigned in onCreateView and scoped to this fragment, so it outlives a recreated view;
     * everything later in the lifecycle reads it.
     */
    private lateinit var viewModel: UserCenterViewModel
    /**
     * Holds the menu rows; their label text is the key that both the user-info observer and
     * onItemClick match against.
     */
    private lateinit var adapter: UserCenterAdapter

    /**
     * Backs the nested grid shown as the menu list's footer: one header entry followed by the
     * recommended goods.
     */
    private lateinit var footerAdapter: ShoppingCartAdapter

    /**
     * Observers use the fragment's view as lifecycle owner. Call this only after adapter and
     * footerAdapter are assigned, because both callbacks touch them.
     */
    fun observeViewModel() {
        viewModel.userInfoResult.observe(viewLifecycleOwner, Observer { result ->
            when (result) {
                is Result.Success -> {
                    // result.data is turned into UserCenterBean by Gson; everything below reads
                    // fields of that bean.
                    val bean =
                        Gson().fromJson(result.data, UserCenterBean::class.java)
                    // context!! throws if the fragment is detached. The error drawable replaces a
                    // failed load, and the placeholder shows while the load is pending.
                    Glide.with(context!!).load(bean.user.avatar)
                        .placeholder(R.drawable.ic_user_default_image).centerCrop()
                        .error(R.drawable.ic_user_default_image)
                        .into(requireView().findViewById<NiceImageView>(R.id.iv_image))
                    // Nickname and avatar are cached only when non-empty, so a blank value never
                    // overwrites what onResume later shows; mobile is stored unconditionally.
                    if (!TextUtils.isEmpty(bean.user.nickname)) {
                        UserManager.getInstance().put("nickname", bean.user.nickname)
                    }
                    if (!TextUtils.isEmpty(bean.user.avatar)) {
                        UserManager.getInstance().put("avatar", bean.user.avatar)
                    }
                    UserManager.getInstance().put("mobile", bean.user.mobile)


                    requireView().findViewById<TextView>(R.id.tv_name).text = bean.user.nickname

                    // Each badge follows the same rule: a count of zero or less hides it, and any
                    // positive count is shown as text. For example, wait_pay_num 3 shows "3",
                    // while 0 or -1 sets GONE.
                    if (bean.wait_pay_num <= 0) {
                        requireView().findViewById<TextView>(R.id.tv_dot_01).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<TextView>(R.id.tv_dot_01).text =
                            bean.wait_pay_num.toString()
                        requireView().findViewById<TextView>(R.id.tv_dot_01).visibility =
                            View.VISIBLE
                    }

                    if (bean.wait_send_num <= 0) {
                        requireView().findViewById<TextView>(R.id.tv_dot_02).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<TextView>(R.id.tv_dot_02).text =
                            bean.wait_send_num.toString()
                        requireView().findViewById<TextView>(R.id.tv_dot_02).visibility =
                            View.VISIBLE
                    }

                    if (bean.wait_evaluate_num <= 0) {
                        requireView().findViewById<TextView>(R.id.tv_dot_03).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<TextView>(R.id.tv_dot_03).text =
                            bean.wait_evaluate_num.toString()
                        requireView().findViewById<TextView>(R.id.tv_dot_03).visibility =
                            View.VISIBLE
                    }

                    if (bean.wait_receive_num <= 0) {
                        requireView().findViewById<TextView>(R.id.tv_dot_04).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<TextView>(R.id.tv_dot_04).text =
                            bean.wait_receive_num.toString()
                        requireView().findViewById<TextView>(R.id.tv_dot_04).visibility =
                            View.VISIBLE
                    }
                    // Rows are matched by their exact label text from initRecyclerView; a row
                    // whose label matches no branch keeps its subText. The coupon row always shows
                    // the count plus its suffix, even for 0, while the other three swap in a fixed
                    // text at 0, e.g. collect_goods_num 5 gives "5" followed by the goods suffix.
                    adapter.data.forEach { userCenterItem ->
                        when (userCenterItem.text) {
                            "商品收藏" -> {
                                if (bean.collect_goods_num == 0) {
                                    userCenterItem.subText = "暂无收藏"
                                } else {
                                    userCenterItem.subText =
                                        bean.collect_goods_num.toString() + "个商品"
                                }
                            }
                            "店铺收藏" -> {
                                if (bean.collect_store_num == 0) {
                                    userCenterItem.subText = "暂无收藏"
                                } else {
                                    userCenterItem.subText =
                                        bean.collect_store_num.toString() + "个店铺"
                                }
                            }
                            "优惠券" -> {
                                userCenterItem.subText = bean.coupon_num.toString() + "张"
                            }
                            "浏览足迹" -> {
                                if (bean.foot_prints_num == 0) {
                                    userCenterItem.subText = "暂无足迹"
                                } else {
                                    userCenterItem.subText =
                                        bean.foot_prints_num.toString() + "个足迹"
                                }
                            }
                            else -> {

                            }
                        }
                    }
                    // subText was changed on the existing items in place, and the adapter is not
                    // told about such changes, so a full rebind is needed to show them.
                    adapter.notifyDataSetChanged()

                    // The fragment's root view must be a NestedScrollView or this cast throws;
                    // fling(0) stops any running fling before scrolling back to the top.
                    val scrollView =
                        view as NestedScrollView
                    scrollView.fling(0)
                    scrollView.smoothScrollTo(0, 0)
                }
                is Result.Failure -> {
                    showToast(result.msg)

                }
                else -> {

                }
            }
        })

        viewModel.recommendGoodsResult.observe(viewLifecycleOwner, Observer { result ->
            when (result) {
                is Result.Success -> {
                    val bean =
                        Gson().fromJson(result.data, HomeBean::class.java)
                    // The header entry goes in first, so it sits at position 0 above the goods;
                    // being non-TYPE_GOOD_THINGS, it spans both grid columns.
                    footerAdapter.data.clear()
                    footerAdapter.addData(UserCenterHeaderItem())
                    footerAdapter.addData(bean.data)
                    // The goods grid lives in the outer list's footer, and the outer list has
                    // nested scrolling off. Requesting a layout makes it re-measure the footer's
                    // new height inside the NestedScrollView.
                    val scrollView =
                        view as NestedScrollView
                    requireView().findViewById<RecyclerView>(R.id.recyclerView)
                        .requestLayout()
                    scrollView.fling(0)
                    scrollView.smoothScrollTo(0, 0)
                }
                is Result.Failure -> {
                    showToast(result.msg)

                }
                else -> {

                }
            }
        })
    }


    /**
     * Only cells whose view type is TYPE_GOOD_THINGS get offsets; the header entry and other types
     * keep a zero Rect. With offset the result of DisplayUtils.dpToPx for 12, top is twice that
     * and left and right equal it, e.g. an offset of 36 gives top 72, left 36 and right 36.
     */
    fun initItemDecoration(): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
            ) {
                val childAdapterPosition = parent.getChildAdapterPosition(view)
                // The decoration looks up the view type through whatever adapter the parent has at
                // that moment, and does nothing if none is set.
                val adapter: RecyclerView.Adapter<*>? = parent.adapter
                if (adapter != null) {
                    if (ShoppingCartAdapter.TYPE_GOOD_THINGS == adapter.getItemViewType(
                            childAdapterPosition
                        )
                    ) {
                        val offset = DisplayUtils.dpToPx(parent.context, 12f)
                        outRect.top = offset * 2
                        outRect.left = offset
                        outRect.right = offset
                    }
                }
            }
        }
    }


    /**
     * Order matters here: adapter and footerAdapter are assigned before observeViewModel runs at
     * the end, because both observers use them. Run from onViewCreated, it can use requireView.
     */
    fun initRecyclerView() {
        adapter = UserCenterAdapter()

        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        // Nested scrolling is off so the enclosing NestedScrollView does the scrolling instead of
        // this list.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled =
            false
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        footerAdapter = ShoppingCartAdapter()
        // The goods grid is a RecyclerView created in code, not inflated, and added as the footer
        // view of the menu list, so it scrolls with the menu.
        val recyclerView = RecyclerView(context!!)
        val gridLayoutManager = GridLayoutManager(context, 2)
        recyclerView.layoutManager = gridLayoutManager
        footerAdapter.setGridSpanSizeLookup(FooterSpanSizeLookup)
        recyclerView.addItemDecoration(initItemDecoration())
        recyclerView.adapter = footerAdapter
        adapter.addFooterView(recyclerView)

        // Loads the first page of 20 recommended goods; the keys are passed to loadRecommendGoods
        // as they are. The load starts before the observers are registered, but LiveData hands its
        // latest value to an observer once it becomes active, so an early result still reaches the
        // grid.
        val params = ArrayMap<String, Any>()
        params["page"] = 1
        params["pageSize"] = 20
        params["recommond"] = 1
        viewModel.loadRecommendGoods(params)

        // The avatar, the name and the message icon all go through the login check, so a
        // logged-out tap leads to the login route.
        requireView().findViewById<NiceImageView>(R.id.iv_image).setOnClickListener {
            startActivityIfLoggedIn(
                UserInfoActivity::class.java
            )
        }
        requireView().findViewById<TextView>(R.id.tv_name).setOnClickListener {
            startActivityIfLoggedIn(
                UserInfoActivity::class.java
            )
        }
        requireView().findViewById<ImageView>(R.id.iv_02).setOnClickListener {
            startActivityIfLoggedIn(
                MessageActivity::class.java
            )
        }
        // The six order views share onClick, which picks the "index" extra by view id.
        requireView().findViewById<TextView>(R.id.tv_order).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_order_01).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_order_02).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_order_03).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_order_04).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_order_05).setOnClickListener(this)
        adapter.setOnItemClickListener(this)
        // Rows appear in the order they are added. The labels must stay identical to the strings
        // matched in the user-info observer and in onItemClick, or the counts and clicks stop
        // working for that row.
        adapter.addData(
            UserCenterItem(
                R.drawable.ic_user_item_01,
                "优惠券"
            )
        )
        adapter.addData(
            UserCenterItem(
                R.drawable.ic_user_item_02,
                "店铺收藏"
            )
        )
        adapter.addData(
            UserCenterItem(
                R.drawable.ic_user_item_03,
                "商品收藏"
            )
        )
        adapter.addData(
            UserCenterItem(
                R.drawable.ic_user_item_04,
                "浏览足迹"
            )
        )
        // Only these two rows get a sub-text here; the first four get theirs from the user-info
        // observer.
        adapter.addData(
            UserCenterItem(
                R.drawable.ic_user_item_05,
                "设置",
                ""
            )
        )
        adapter.addData(
            UserCenterItem(
                R.drawable.ic_user_item_06,
                "收货地址",
                "地址和收货人"
            )
        )
        observeViewModel()
    }

    /**
     * If the user is logged in, this opens activityClass with the optional extras. Otherwise it
     * opens the login route, and activityClass and the bundle are dropped.
     */
    fun startActivityIfLoggedIn(activityClass: Class<*>, bundle: Bundle? = null) {
        if (UserManager2.isLoggedIn()) {
            val intent = Intent(context, activityClass)
            if (bundle != null) {
                intent.putExtras(bundle)
            }
            startActivity(intent)
        } else {
            // A logged-out tap opens the "/app/login" route through ARouter, and the requested
            // screen is not reopened afterwards by this code.
            ARouter.getInstance().build("/app/login").navigation()
        }
    }

    /**
     * The "index" extra: tv_order and tv_order_05 pass 0, tv_order_01 to tv_order_03 pass 1 to 3,
     * and tv_order_04 passes 4.
     */
    override fun onClick(v: View) {
        // Any view id not listed here is ignored.
        when (v.id) {
            R.id.tv_order -> {
                val bundle = Bundle()
                bundle.putInt("index", 0)
                startActivityIfLoggedIn(
                    OrderStateActivity::class.java,
                    bundle
                )
            }
            R.id.tv_order_01 -> {
                val bundle = Bundle()
                bundle.putInt("index", 1)
                startActivityIfLoggedIn(
                    OrderStateActivity::class.java,
                    bundle
                )
            }
            R.id.tv_order_02 -> {
                val bundle = Bundle()
                bundle.putInt("index", 2)
                startActivityIfLoggedIn(
                    OrderStateActivity::class.java,
                    bundle
                )
            }
            R.id.tv_order_03 -> {
                val bundle = Bundle()
                bundle.putInt("index", 3)
                startActivityIfLoggedIn(
                    OrderStateActivity::class.java,
                    bundle
                )
            }
            R.id.tv_order_04 -> {
                val bundle = Bundle()
                bundle.putInt("index", 4)
                startActivityIfLoggedIn(
                    OrderStateActivity::class.java,
                    bundle
                )
            }
            R.id.tv_order_05 -> {
                val bundle = Bundle()
                bundle.putInt("index", 0)
                startActivityIfLoggedIn(
                    OrderStateActivity::class.java,
                    bundle
                )
            }
        }
    }

    /**
     * The ViewModel is created here, before onViewCreated and onStart, which both use it.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        StatusBarUtils.initStatusBar(activity)
        viewModel =
            ViewModelProviders.of(this@UserCenterFragment, ViewModelFactory()).get(
                UserCenterViewModel::class.java
            )
        return inflater.inflate(R.layout.fragment_user_center, container, false)
    }

    /**
     * The row is read from this.adapter, the menu adapter, rather than the adapter parameter, and
     * dispatched by label. A label without a branch does nothing.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val item = this.adapter.getItem(position)
        when (item.text) {
            "设置" -> {
                startActivityIfLoggedIn(SettingActivity::class.java)
            }
            "优惠券" -> {
                startActivityIfLoggedIn(CouponActivity::class.java)
            }
            "商品收藏" -> {
                startActivityIfLoggedIn(CollectGoodsActivity::class.java)
            }
            "店铺收藏" -> {
                startActivityIfLoggedIn(CollectShopActivity::class.java)
            }
            "收货地址" -> {
                startActivityIfLoggedIn(AddressListActivity::class.java)
            }
            "浏览足迹" -> {
                startActivityIfLoggedIn(
                    BrowseRecordActivity::class.java
                )
            }
            else -> {

            }
        }
    }

    /**
     * Runs on every resume, so the header always matches the current login state even after
     * logging in or out on another screen.
     */
    override fun onResume() {
        super.onResume()
        // Logged-out state: default avatar and background, the white chat icon, white text and a
        // login prompt in place of the name.
        if (!UserManager2.isLoggedIn()) {
            requireView().findViewById<NiceImageView>(R.id.iv_image)
                .setImageResource(R.drawable.ic_user_default_image)
            requireView().findViewById<ImageView>(R.id.iv_01)
                .setImageResource(R.drawable.shape_user_center_bg_default)
            requireView().findViewById<ImageView>(R.id.iv_02)
                .setImageResource(R.drawable.ic_chat_white)
            requireView().findViewById<TextView>(R.id.tv_name).setTextColor(Color.WHITE)
            requireView().findViewById<TextView>(R.id.tv_name).text = "请登录"
        } else {
            // The light status bar is set only in the logged-in branch, to match the light
            // background drawn there.
            StatusBarUtils.setLightStatusBar(activity)
            requireView().findViewById<NiceImageView>(R.id.iv_image)
                .setImageResource(R.drawable.ic_user_default_image)
            requireView().findViewById<ImageView>(R.id.iv_01)
                .setImageResource(R.drawable.ic_user_center_bg)
            requireView().findViewById<ImageView>(R.id.iv_02)
                .setImageResource(R.drawable.ic_chat)
            requireView().findViewById<TextView>(R.id.tv_name)
                .setTextColor(Color.parseColor("#323232"))
            // These are the values the user-info observer cached, so this shows the last known
            // profile until fetchUserInfo's result replaces it.
            val name = UserManager.getInstance().getString("nickname", "")
            val avatar = UserManager.getInstance().getString("avatar", "")
            requireView().findViewById<TextView>(R.id.tv_name).text = name
            Glide.with(this@UserCenterFragment)
                .load(avatar)
                .placeholder(R.drawable.ic_user_default_image)
                .error(R.drawable.ic_user_default_image)
                .into(requireView().findViewById<NiceImageView>(R.id.iv_image))
        }
        // The same cast and scroll-to-top as in the observers, applied on each resume.
        val scrollView =
            view as NestedScrollView
        scrollView.fling(0)
        scrollView.smoothScrollTo(0, 0)
    }

    /**
     * onStart runs before onResume, so the request is already under way when the cached header is
     * drawn; a logged-out user never triggers a fetch.
     */
    override fun onStart() {
        super.onStart()
        if (UserManager2.isLoggedIn()) {
            viewModel.fetchUserInfo()
        }
    }

    /**
     * initRecyclerView needs the inflated view, so it runs here and not in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
    }
}
