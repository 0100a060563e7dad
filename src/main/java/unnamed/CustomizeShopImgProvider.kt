/*
 * Binds a shop image row. The image is loaded as a bitmap and scaled to screen width with its
 * aspect ratio kept, then empty ImageViews are laid over it as click areas at the spots given by
 * the item's PositionSize list. Each area has a ShopImageClickListener that calls back into
 * claimCoupon or opens a goods detail screen. claimCoupon sends a PATCH with the cached token and
 * toasts the result on the UI thread. It sends the user to login or AccountActivity when
 * UserManager2 reports no login, when no token is cached, or when the server returns a session
 * code.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.common.app.App
import com.rc.ksb.R
import com.rc.ksb.bean.ImgShop
import com.rc.ksb.bean.PositionSize
import com.rc.ksb.ui.account.AccountActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class CustomizeShopImgProvider : BaseItemProvider<Any>() {

    /**
     * Keys this provider's rows within a multi-type adapter.
     */
    override val itemViewType: Int
        get() = 0

    override val layoutId: Int
        get() = R.layout.recycler_item_shop_img_customize

    override fun convert(helper: BaseViewHolder, item: Any) {
        val imgShop = item as ImgShop
        // Click areas of an earlier bind (a recycled row) go before this item's are laid over.
        (helper.itemView as ViewGroup).run { removeViews(1, childCount - 1) }
        val imageView = helper.getView<ImageView>(R.id.iv_image)
        val screenWidth = DisplayUtils.getScreenWidth(context)
        // The view is forced to full screen width so it matches the bitmap scaled in
        // onResourceReady.
        imageView.layoutParams.width = screenWidth
        Glide.with(context)
            .asBitmap()
            .load(imgShop.pic)
            .error(R.drawable.ic_vector_drawable_image_error)
            .centerCrop()
            .placeholder(R.drawable.ic_vector_drawable_loading)
            .into(object : CustomTarget<Bitmap>() {
                //使用后清除资源
                override fun onLoadCleared(placeholder: Drawable?) {
                    imageView.setImageDrawable(placeholder)
                }

                //图片加载完，返回bitmap资源：resource
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    val height = resource.height
                    val width = resource.width
                    // Integer math: a 750x1500 bitmap on a 1080 px screen gives 1500 * 1080 / 750
                    // = 2160. Multiplying first means the division truncates only once.
                    val newMeasureHeight = height * screenWidth / width
                    val newBitmap = Bitmap.createScaledBitmap(resource, screenWidth, newMeasureHeight, true)
                    imageView.setImageBitmap(newBitmap)
                    // Areas are added only once the bitmap arrives, because their vertical scale
                    // needs its real size. The original height and width are passed, not the
                    // scaled ones.
                    if (imgShop.list != null && imgShop.list.isNotEmpty()) {
                        addPositionViews(helper.itemView as ViewGroup, imgShop.list, screenWidth, height, width)
                    }
                }
            })
    }

    /**
     * Positions are given on a canvas 750 units wide whose height is the bitmap's height scaled to
     * that width. With a 750x1500 bitmap on a 1080 px screen, the ratio is 1500 and scaledHeight is
     * 2160. Then x = 375 maps to 540 px and y = 750 maps to 750 / 1500 * 2160 = 1080 px.
     */
    private fun addPositionViews(container: ViewGroup, positionSizes: List<PositionSize>, screenWidth: Int, bitmapHeight: Int, bitmapWidth: Int) {
        // One ImageView per position, with no image set, so it only catches clicks.
        for (positionSize in positionSizes) {
            val imageView = ImageView(container.context)
            //虚拟比例
            var ratio = bitmapHeight * 750.0 / bitmapWidth
            Logger.log(ratio)
            //图片首先转换为宽度充满屏幕，高度相应缩放
            val scaledHeight: Int = bitmapHeight * screenWidth / bitmapWidth
            // Horizontal values scale by screenWidth / 750. Vertical ones scale by scaledHeight /
            // ratio, which comes to the same factor up to the rounding of scaledHeight. For
            // example, w = 300 on a 1080 px screen gives 432 px.
            var width: Int = (positionSize.w / 750.toDouble() * screenWidth).roundToInt()
            var height: Int = (positionSize.h / ratio * scaledHeight).roundToInt()
            var x: Int = (positionSize.x / 750.toDouble() * screenWidth).roundToInt()
            var y: Int = (positionSize.y / ratio * scaledHeight).roundToInt()
            val lp = ViewGroup.MarginLayoutParams(width, height)
            lp.leftMargin = x
            lp.topMargin = y
            // Each area gets its own LongRef starting at 0, so its first click always passes the
            // 1500 ms check.
            val lastClickTime = Ref.LongRef()
            imageView.setOnClickListener(ShopImageClickListener(lastClickTime, this, positionSize))
            container.addView(imageView, lp)
        }
    }

    /**
     * PATCHes an empty JSON body to /user/coupon/{couponId} using the cached token.
     */
    fun claimCoupon(couponId: String?) {
        // Without a login, only the login route opens and no request is made.
        if (!UserManager2.isLoggedIn()) {
            ARouter.getInstance().build("/app/login").navigation()
            return
        }

        val httpClient = ApiClient.instance.getHttpClient()
        var builder = Request.Builder()
        // The PATCH carries an empty body typed as JSON, so the coupon id in the path is all the
        // server gets.
        builder.patch(RequestBody.create(MediaType.parse("application/json"), ""))

        val url = ApiUrls.getBaseUrl() + "/user/coupon/" + couponId
        val httpBuilder = HttpUrl.parse(url)?.newBuilder()
        val files = context.getCacheDir()
        // The token comes from the cache directory's CacheManager; an empty one opens
        // AccountActivity and nothing is sent.
        val token = CacheManager.get(files).getString("token")
        if (TextUtils.isEmpty(token)) {
            context.startActivity(Intent(context, AccountActivity::class.java))
        } else {
            // The token goes into the Authorization header as stored, with no scheme prefix added.
            builder.addHeader("Authorization", token)
            builder.url(httpBuilder?.build())
            val call = httpClient?.newCall(builder.build())
            call?.enqueue(object : Callback {
                // A network failure is only logged; the user sees no message.
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    call.cancel()
                }

                // This runs on OkHttp's background thread, so toasts are posted through
                // runOnUiThread. That requires the provider's context to be an Activity.
                override fun onResponse(call: Call, response: Response) {
                    // The whole body is read as a string. A missing body throws here; a body that
                    // is not JSON (a gateway's error page) ends the claim with nothing shown.
                    val resData = response.body()?.string()!!
                    Logger.log(resData)
                    val jsonObject = try {
                        JSONObject(resData)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        return
                    }
                    // A response without a code reads as 0 and lands in the last branch.
                    val code = jsonObject.optInt("code")
                    val message = jsonObject.optString("message")
                    // These codes clear the whole cache, the token included, and open
                    // AccountActivity, so the user has to sign in again.
                    if (code == 110 || code == 120 || code == 401 || code == 403) {
                        CacheManager.get(App.app.cacheDir).clear()
                        context.startActivity(Intent(context, AccountActivity::class.java))
                    } else if (code == 200) {
                        //领取成功
                        (context as Activity).runOnUiThread {
                            Toast.makeText(context,"领取成功",Toast.LENGTH_SHORT).show()
                        }

                    } else {
                        (context as Activity).runOnUiThread {
                            Toast.makeText(context,message,Toast.LENGTH_SHORT).show()
                        }
                        Logger.log(message)
                    }
                    if (!call.isCanceled) {
                        call.cancel()
                    }
                }
            })
        }
    }

}
