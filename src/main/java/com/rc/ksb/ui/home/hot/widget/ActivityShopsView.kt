/*
 * Shows up to three shop coupon entries, each a logo image with a value label, and opens
 * ShopActivity for the shop whose logo is tapped. setList fills the slots and stores each shop id
 * as a tag on its image; onClick reads that tag back, so setList must run before any tap. Slots
 * beyond the list length are hidden, and an empty list hides the whole view.
 */
package com.rc.ksb.ui.home.hot.widget

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.rc.common.widget.NiceImageView
import com.rc.ksb.R
import com.rc.ksb.bean.HomeIndexBean
import com.rc.ksb.ui.shop.ShopActivity

import com.bumptech.glide.Glide

class ActivityShopsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr),
    View.OnClickListener {

    init {
        // Inflating with this as root makes the layout's views children of this ConstraintLayout,
        // so the findViewById calls below and in setList can find them.
        LayoutInflater.from(context).inflate(R.layout.view_activity_shops, this)

        findViewById<NiceImageView>(R.id.iv_01).setOnClickListener(this)
        findViewById<NiceImageView>(R.id.iv_02).setOnClickListener(this)
        findViewById<NiceImageView>(R.id.iv_03).setOnClickListener(this)
    }

    /**
     * Branches on list size: 1 fills slot 1, 2 fills slots 1 and 2, and 3 or more fills all three
     * and ignores the rest, while 0 hides the view. Each branch hides the unused images and
     * labels, plus the iv_04 view, which is looked up as a TextView.
     */
    fun setList(list: List<HomeIndexBean.StoreCoupon>) {
        if (list.size == 1) {
            // This branch loads the logo without centerCrop, unlike the other branches.
            Glide.with(context).load(list[0].logo).placeholder(R.drawable.ic_vector_drawable_loading).error(R.drawable.ic_vector_drawable_image_error).into(findViewById<NiceImageView>(R.id.iv_01))
            // The tag keyed by R.id.shop_id is what onClick casts back to Int to pick the shop.
            findViewById<NiceImageView>(R.id.iv_01).setTag(R.id.shop_id, list[0].id)
            // The label appends 元券 to the coupon value, so value 5 shows "5元券".
            findViewById<TextView>(R.id.tv_01).text = "${list[0].value}元券"
            findViewById<TextView>(R.id.tv_02).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tv_03).visibility = View.INVISIBLE

            findViewById<ImageView>(R.id.iv_02).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.iv_03).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.iv_04).visibility = View.INVISIBLE
        }
        else if (list.size == 2) {
            Glide.with(context).load(list[0].logo).placeholder(R.drawable.ic_vector_drawable_loading).error(R.drawable.ic_vector_drawable_image_error).centerCrop().into(findViewById<NiceImageView>(R.id.iv_01))
            findViewById<NiceImageView>(R.id.iv_01).setTag(R.id.shop_id, list[0].id)

            findViewById<TextView>(R.id.tv_01).text = "${list[0].value}元券"

            Glide.with(context).load(list[1].logo).placeholder(R.drawable.ic_vector_drawable_loading).error(R.drawable.ic_vector_drawable_image_error).centerCrop().into(findViewById<NiceImageView>(R.id.iv_02))
            findViewById<NiceImageView>(R.id.iv_02).setTag(R.id.shop_id, list[1].id)

            findViewById<TextView>(R.id.tv_02).text = "${list[1].value}元券"
            findViewById<TextView>(R.id.tv_03).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.iv_03).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.iv_04).visibility = View.INVISIBLE
        }
        else if (list.size >= 3) {
            Glide.with(context).load(list[0].logo).placeholder(R.drawable.ic_vector_drawable_loading).error(R.drawable.ic_vector_drawable_image_error).centerCrop().into(findViewById<NiceImageView>(R.id.iv_01))
            findViewById<TextView>(R.id.tv_01).text = "${list[0].value}元券"
            findViewById<NiceImageView>(R.id.iv_01).setTag(R.id.shop_id, list[0].id)

            Glide.with(context).load(list[1].logo).placeholder(R.drawable.ic_vector_drawable_loading).error(R.drawable.ic_vector_drawable_image_error).centerCrop().into(findViewById<NiceImageView>(R.id.iv_02))
            findViewById<TextView>(R.id.tv_02).text = "${list[1].value}元券"
            findViewById<NiceImageView>(R.id.iv_02).setTag(R.id.shop_id, list[1].id)

            Glide.with(context).load(list[2].logo).placeholder(R.drawable.ic_vector_drawable_loading).error(R.drawable.ic_vector_drawable_image_error).centerCrop().into(findViewById<NiceImageView>(R.id.iv_03))
            findViewById<NiceImageView>(R.id.iv_03).setTag(R.id.shop_id, list[2].id)

            findViewById<TextView>(R.id.tv_03).text = "${list[2].value}元券"
            // GONE removes iv_04 from the layout, while the smaller branches use INVISIBLE, which
            // keeps its space.
            findViewById<TextView>(R.id.iv_04).visibility = View.GONE
        }
        else {
            // An empty list hides the entire widget rather than showing blank slots.
            visibility = View.GONE
        }

    }

    override fun onClick(v: View) {
        when (v.id) {
            // INVISIBLE slots take no clicks, so only filled images reach here. If setList never
            // tagged the clicked image, getTag returns null and the cast throws.
            R.id.iv_01, R.id.iv_02, R.id.iv_03 -> {
                val intent = Intent(context, ShopActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // The shop id is stored on the image as a tag by setList
                val id = v.getTag(R.id.shop_id) as Int
                intent.putExtra("shopId", id)
                context.startActivity(intent)
            }
        }
    }
}
