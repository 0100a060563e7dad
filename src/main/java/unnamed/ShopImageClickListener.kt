/*
 * Handles a tap on a shop image click area. A tap within 1500 ms of the previous one is dropped.
 * State 2 claims the coupon whose id is url, and state 3 opens goods detail with url as an Int id.
 */
package unnamed

import android.content.Intent
import android.view.View
import com.rc.ksb.bean.PositionSize
import com.rc.ksb.ui.goods.GoodsDetailActivity
import kotlin.jvm.internal.Ref

class ShopImageClickListener(private val lastClickTime: Ref.LongRef, private  val provider:
CustomizeShopImgProvider, private val positionSize: PositionSize): View.OnClickListener {

    override fun onClick(v: View?) {
        val time = System.currentTimeMillis()
        val elapsed = time - lastClickTime.element
        // The time is stored even for dropped taps, so steady tapping stays ignored until a 1500
        // ms gap.
        lastClickTime.element = System.currentTimeMillis()
        if (elapsed < 1500) {
            return
        }

        //2 领取优惠券
        if (positionSize.state == 2) {
            provider.claimCoupon(positionSize.url)
        } else if (positionSize.state == 3) { //跳转商品详情
            val intent = Intent(provider.context, GoodsDetailActivity::class.java)
            intent.putExtra("goodId", positionSize.url.toInt())
            provider.context.startActivity(intent)
        }
    }
}
