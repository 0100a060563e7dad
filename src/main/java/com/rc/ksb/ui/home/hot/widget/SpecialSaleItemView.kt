/*
 * A vertical card for one special-sale goods item, showing an image, a title and an optional
 * spend-threshold coupon, that opens GoodsDetailActivity for goodsId when tapped. Callers fill it
 * through the setters and must assign goodsId before the user can tap.
 */
package com.rc.ksb.ui.home.hot.widget

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.LinearLayoutCompat

import com.rc.common.widget.NiceImageView
import com.rc.ksb.R
import com.rc.ksb.bean.CouponBean
import com.rc.ksb.ui.goods.GoodsDetailActivity

import com.bumptech.glide.Glide
import unnamed.Logger

class SpecialSaleItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayoutCompat(context, attrs, defStyleAttr),View.OnClickListener {

    /**
     * Sent as the goodId extra on click; it stays 0 if the caller never sets it.
     */
    var goodsId:Int = 0
    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_special_sale_item, this)

        // Make the image square once the view has been measured
        post(object : Runnable {
            override fun run() {
                // The code runs after posting, so width is known by then; the new LayoutParams
                // replace any margins or weight the image had from the layout XML.
                findViewById<NiceImageView>(R.id.iv_image).layoutParams = LayoutParams(width, width)
            }
        })
        setOnClickListener(this)
    }

    fun setImageUrl(url: String) {
        Glide.with(context).load(url)
                .error(R.drawable.ic_vector_drawable_image_error)
                .placeholder(R.drawable.ic_vector_drawable_loading)
                .centerCrop()
                .into(findViewById<NiceImageView>(R.id.iv_image))
    }

    fun setImageRes(@DrawableRes resId: Int) {
        findViewById<NiceImageView>(R.id.iv_image).setImageResource(resId)
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.tv_name).text = title
    }

    fun setCoupon(bean: CouponBean?) {
        if (bean == null) {
            findViewById<TextView>(R.id.tv_activity).visibility = View.INVISIBLE
        }
        else {
            // A min_amount of 100 and a value of 10 show "满100减10"; a null bean hides the label
            // but keeps its space.
            findViewById<TextView>(R.id.tv_activity).text="满${bean.min_amount}减${bean.value}"
            findViewById<TextView>(R.id.tv_activity).visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View) {
        Logger.log(goodsId.toString())
        // Tapping anywhere on the card logs goodsId and opens the detail screen; the new-task flag
        // allows a non-Activity context.
        val intent=Intent(context,GoodsDetailActivity::class.java)
        intent.putExtra("goodId",goodsId)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }
}
