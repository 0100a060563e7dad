/*
 * Shows a white, padded card holding a row of up to two or three sale goods, plus an optional
 * new-member coupon block. The host calls bindGoods to fill ll_content with SpecialSaleItemView
 * cells, which are separated by 12dp spacers. It then calls setCouponValue to render or hide the
 * coupon text. When the goods list was empty and the coupon is null, that second call hides the
 * whole card, so the order of the two calls matters. Clicks on button go to the listener set
 * through setOnItemClickListener, with this card as the clicked view.
 */
package com.rc.ksb.ui.home.hot.widget

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.legacy.widget.Space
import com.rc.ksb.R
import com.rc.ksb.bean.HomeIndexBean
import kotlinx.android.synthetic.main.view_special_sale.view.*
import unnamed.DisplayUtils

class SpecialSaleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr){
    init {
        // Inflates with this as the root and attaches, so the synthetic view references below
        // resolve to children of this layout.
        LayoutInflater.from(context).inflate(R.layout.view_special_sale,this)
        // Pads 12dp on the left, right and bottom, with no top padding.
        setPadding(DisplayUtils.dpToPx(context, 12f),0,DisplayUtils.dpToPx(context, 12f), DisplayUtils.dpToPx(context, 12f) )
        setBackgroundResource(R.color.white)
        button.setOnClickListener {
            // The listener is read at click time, so setting it after init still takes effect. The
            // card itself, not button, is passed as the clicked view.
            listener?.onClick(this)
        }

        // "more" swallows clicks without doing anything
        tv_more.setOnClickListener { }
    }

    /**
     * Null means button clicks do nothing.
     */
    var listener: View.OnClickListener? = null
    fun setShowNewPeople(show: Boolean) {

    }

    /**
     * 根据新人标志设置不同UI配置
     * @param showNewPeople 是否显示新人专享
     */
    fun bindGoods(saleGoodsList: List<HomeIndexBean.SaleGoods>,showNewPeople: Boolean = true) {
        if (saleGoodsList.isNotEmpty()) {
            // Clears cells from an earlier bind, so repeated calls don't stack items.
            ll_content.removeAllViews()
            // Cell width is the screen width minus 4.5 × 12dp, split in three. For example, a
            // 1080px screen at 3x density gives (1080 - 4.5 × 36) / 3 = 306px. Both branches use
            // this same width.
            val width = (DisplayUtils.getScreenWidth(context).toDouble() - DisplayUtils.dpToPx(context, 12f).toDouble() * 4.5)/3
            if (showNewPeople) {
                ll_new_people.visibility = View.VISIBLE
                // Only the first two goods become cells, and each is followed by a 12dp Space.
                saleGoodsList.forEachIndexed { index, saleGoods ->
                    if (index < 2) {
                        val view = SpecialSaleItemView(context)
                        val params = LayoutParams(width.toInt(),  ViewGroup.LayoutParams.WRAP_CONTENT)
                        view.apply {
                            setImageUrl(saleGoods.image)
                            setTitle(saleGoods.title)
                            setCoupon(saleGoods.coupon)
                            goodsId = saleGoods.id
                        }
                        ll_content.addView(view, params)
                        val space = Space(context)
                        ll_content.addView(space,
                            LayoutParams(DisplayUtils.dpToPx(context, 12f), LayoutParams.MATCH_PARENT))
                    }
                }
                // Drops the trailing Space after the last cell, so spacers sit only between cells.
                // The non-empty check guarantees at least one cell was added.
                ll_content.removeViewAt(ll_content.childCount - 1)
            } else {
                ll_new_people.visibility = View.GONE
                // Hides the layout's own space view. The local val space inside the loop below is
                // a separate Space.
                space.visibility = View.GONE

                // Builds up to three cells, the same way as the branch above.
                saleGoodsList.forEachIndexed { index, saleGoods ->
                    if (index < 3) {
                        val view = SpecialSaleItemView(context)
                        val params = LayoutParams(width.toInt(),  ViewGroup.LayoutParams.WRAP_CONTENT)
                        view.apply {
                            setImageUrl(saleGoods.image)
                            setTitle(saleGoods.title)
                            setCoupon(saleGoods.coupon)
                            goodsId = saleGoods.id
                        }
                        ll_content.addView(view, params)

                        val space = Space(context)
                        ll_content.addView(space,
                            LayoutParams(DisplayUtils.dpToPx(context, 12f), LayoutParams.MATCH_PARENT))
                    }
                }
                ll_content.removeViewAt(ll_content.childCount - 1)
            }
        } else {
            // With no goods the row is hidden, and setCouponValue(null) checks this to decide
            // whether to hide the whole card.
            ll_layout.visibility = View.GONE
        }
    }

    /**
     * 设置优惠卷价格
     */
    fun setCouponValue(couponValue: Int?) {
        // A non-null value fills tv_content and leaves ll_new_people as bindGoods set it.
        if (couponValue != null) {
            val spannableText = SpannableStringBuilder()
            spannableText.append(couponValue.toString())
            // The span covers only the digits so far, because EXCLUSIVE_EXCLUSIVE keeps later
            // appends outside it. For example, 20 renders "20" at 2.5x, then "无门槛券" at normal
            // size.
            spannableText.setSpan(RelativeSizeSpan(2.5f), 0, spannableText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableText.append("\n")
            spannableText.append("无门槛券")

            // start points at the newline before the last line, so the 0.8x bold spans cover that
            // break and "全品类通用".
            val start = spannableText.length
            spannableText.append("\n")
            spannableText.append("全品类通用")
            spannableText.setSpan(RelativeSizeSpan(0.8f), start, spannableText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableText.setSpan( StyleSpan(Typeface.BOLD) , start, spannableText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            tv_content.text = spannableText
        } else {
            ll_new_people.visibility = View.GONE
            // The whole card is hidden only when an empty bindGoods already hid the goods row. If
            // this runs before bindGoods, it sees the row's initial visibility instead.
            if (ll_layout.visibility == View.GONE) {
                visibility = View.GONE
            }
        }
    }

    fun setOnItemClickListener(clickListener: View.OnClickListener) {
        // Same effect as assigning listener directly.
        this.listener = clickListener
    }

}
