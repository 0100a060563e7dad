/*
 * Shows a bottom sheet of coupons, 65% of the screen tall, in which tapping a row's tv_collect
 * button passes that row's coupon to the registered listener and closes the sheet. Callers chain
 * setCoupons, setMode and setOnCouponSelectListener before the popup is created. onCreate then
 * builds the adapter, applies mode 1, sets up the RecyclerView with a divider and registers this
 * view for item and child clicks. Child clicks arrive in onItemChildClick, which reads the coupon
 * at the clicked position and acts on the button's label.
 */
package com.rc.ksb.ui.shop

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.lxj.xpopup.core.BottomPopupView
import com.rc.ksb.R
import com.rc.ksb.bean.CouponBean
import com.rc.ksb.ui.shop.adpter.CollectCouponsAdapter

import unnamed.DisplayUtils

/**
 * Bottom popup listing coupons. The setters only store state and return this for chaining; mode
 * and the coupon list are read in onCreate(), so they need to be set before it runs.
 */
class CollectCouponsView(context: Context) : BottomPopupView(context),
    OnItemClickListener,OnItemChildClickListener {

    /**
     * Created in onCreate, so onItemChildClick can only use it after the popup has been built.
     */
    private lateinit var adapter: CollectCouponsAdapter

    /**
     * setCoupons clears and refills this list rather than replacing it, so the same list object is
     * the one handed to the adapter in onCreate.
     */
    private val coupons: ArrayList<CouponBean> = ArrayList()

    private var listener:CouponSelectListener?=null

    /**
     * Only the value 1 is checked in onCreate; any other value keeps the layout's title and the
     * adapter's default mode.
     */
    private var mode:Int=0


    /**
     * Copies the elements of the given list, so calling it again replaces the earlier coupons
     * instead of appending to them.
     */
    fun setCoupons(list: List<CouponBean>):CollectCouponsView{
        coupons.clear()
        coupons.addAll(list)
        return this
    }

    fun setOnCouponSelectListener(listener:CouponSelectListener):CollectCouponsView{
        this.listener=listener
        return this
    }

    fun setMode(mode:Int):CollectCouponsView{
        this.mode=mode
        return this
    }





    override fun getImplLayoutId() = R.layout.view_popup_collect_coupons



    /**
     * Truncates toward zero; a screen 2000 px tall gives a popup of 1300 px.
     */
    override fun getPopupHeight() = (DisplayUtils.getScreenHeight(context).times(0.65)).toInt()

    /**
     * Left empty, so tapping a row outside its tv_collect button does nothing.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {

    }



    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The listener's parameter is nullable, so the result of getItem is passed to it
        // unchecked.
        val couponBean=this.adapter.getItem(position)
        when(view.id){
            R.id.tv_collect -> {
                // The action depends on the label text the adapter shows. Both labels listed
                // notify the listener, if one is set, and then call dismiss(). Any other label does
                // nothing.
                when ((view as TextView).text.toString()) {
                    "领券" -> {
                        listener?.onCouponSelected(couponBean)
                        dismiss()
                    }
                    "使用" -> {
                        listener?.onCouponSelected(couponBean)
                        dismiss()
                    }
                    else -> {
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * The adapter is created before the mode check because mode 1 writes adapter.mode, and it must
     * exist before it is attached to the list.
     */
    override fun onCreate() {
        super.onCreate()
        findViewById<ImageView>(R.id.iv_cancel).setOnClickListener {
            dismiss()
        }
        adapter=CollectCouponsAdapter()
        if(mode==1){
            val tvTitle: TextView = findViewById(R.id.tv_title)
            tvTitle.text = "选择优惠券"
            adapter.mode = mode

        }
        findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(context)
            val itemDecoration = DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
            val drawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.lib_shape_line_divider_transparent_16)
            itemDecoration.setDrawable(drawable!!)
            findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(itemDecoration)
            adapter = this@CollectCouponsView.adapter
        }
        adapter.setNewData(coupons)
        adapter.setEmptyView(R.layout.layout_empty_coupon)
        adapter.setOnItemClickListener(this@CollectCouponsView)
        adapter.setOnItemChildClickListener(this@CollectCouponsView)
        // Only tv_collect is registered, so it is the only child view whose clicks reach
        // onItemChildClick.
        adapter.addChildClickViewIds(R.id.tv_collect)

    }

    /**
     * Receives a nullable coupon, matching what the adapter's getItem returns.
     */
    interface CouponSelectListener{
        fun onCouponSelected(coupon: CouponBean?)
    }
}
