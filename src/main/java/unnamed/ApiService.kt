/*
 * Declares the app's HTTP endpoints as a Retrofit interface, and Retrofit builds the
 * implementation, resolving each relative path against the configured base URL. Every method
 * returns an Observable<String> that carries the raw response body, so callers parse it
 * themselves. That shape matches ResultObserver and SchedulersTransformer's String transformer,
 * which runs the call on the io scheduler and delivers results on the main thread. Requests are
 * lazy: nothing is sent until the Observable is subscribed, and each subscription sends the
 * request again. Parameters travel as form fields, a serialized @Body, URL path segments or query
 * strings.
 */
package unnamed

import androidx.collection.ArrayMap
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface ApiService {

    // 用户相关
    /**
     * 登录
     */
    @FormUrlEncoded
    @POST("user/login")
    fun login(@Field("mobile") mobile: String, @Field("code") code: String): Observable<String>

    /**
     * 微信登录
     */
    @FormUrlEncoded
    @POST("user/weChatLogin")
    fun weChatLogin(@Field("code") code: String): Observable<String>
    /**
     * 首页url
     */
    @GET("user/index")
    fun index(): Observable<String>
    /**
     * 验证码
     */
    @GET("user/getTextMessage/{phone}")
    fun getTextMessage(@Path("phone") phone: String?): Observable<String>

    /**
     * 获取供应商地址
     */
    @POST("user/getSupplierAddress")
    fun getSupplierAddress(@Body params: ArrayMap<String, Any>?): Observable<String>
    /**
     * 注册
     */
    @FormUrlEncoded
    @POST("user/register")
    fun register(@FieldMap map: ArrayMap<String, Any>): Observable<String>

    /**
     * 修改手机号
     */
    @POST("user/modifyPhone")
    fun modifyPhone(@Body params: ArrayMap<String, Any>?): Observable<String>

    /**
     * 绑定手机号
     */
    @POST("user/bindPhone")
    fun bindPhone(
        @Body params: ArrayMap<String, Any>?,
        @Header("Authorization") token: String?
    ): Observable<String>

    /**
     * 获取用户信息
     */
    @GET("user/userCenter")
    fun userCenter(): Observable<String>

    /**
     * 新增地址
     */
    @FormUrlEncoded
    @POST("user/addAddress")
    fun addAddress(@FieldMap params: ArrayMap<String, Any>?): Observable<String>

    /**
     * 编辑地址
     */
    @FormUrlEncoded
    @POST("user/editAddress")
    fun editAddress(@FieldMap params: ArrayMap<String, Any>?): Observable<String>

    /**
     * 地址管理
     */
    @GET("user/addressList")
    fun addressList(): Observable<String>

    /**
     * 设置默认地址
     */
    @GET("user/setDefault/{id}")
    fun setDefault(@Path("id") id: Int): Observable<String>

    /**
     * 删除地址
     */
    @GET("user/delAddress/{id}")
    fun delAddress(@Path("id") id: Int): Observable<String>

    /**
     * 上传头像
     */
    @Multipart
    @POST("user/uploadAvatar")
    fun uploadAvatar(@Part image: MultipartBody.Part?): Observable<String>

    /**
     * 提交用户信息
     */
    @POST("user/userInfo")
    fun userInfo(@Body params: ArrayMap<String, Any>?): Observable<String>

    /**
     * 产品分类
     */
    @GET("user/classList")
    fun classList(): Observable<String>

    /**
     * 店铺分类
     */
    @GET("user/storeClassList")
    fun storeClassList(): Observable<String>
    /**
     * 我的足迹
     */
    @GET("user/footprintList")
    fun footprintList(@QueryMap params: ArrayMap<String, Any>?): Observable<String>
    /**
     * 删除足迹
     */
    @FormUrlEncoded
    @POST("user/delFootprint")
    fun delFootprint(@Field("ids") item_ids: String): Observable<String>

    /**
     * 搜藏商品
     */
    @PATCH("user/goodsCollect/{id}")
    fun patchGoodsCollect(@Path("id") gc_id: Int): Observable<String>

    /**
     * 取消搜藏商品
     */
    @POST("user/goodsDisCollect")
    fun goodsDisCollect(@Body params: ArrayMap<String, Any>): Observable<String>

    /**
     * 搜藏店铺
     */
    @PATCH("/user/storeCollect/{id}")
    fun collectStore(@Path("id") store_id: Int): Observable<String>

    /**
     * 取消搜藏店铺
     */
    @POST("user/storeUnCollect")
    fun storeUnCollect(@Body params: ArrayMap<String, Any>): Observable<String>

    /**
     * 店铺收藏列表
     */
    @GET("user/storeCollectList")
    fun storeCollectList(): Observable<String>

    /**
     * 商品收藏列表
     */
    @GET("user/goodsCollectList")
    fun goodsCollectList(): Observable<String>

    /**
     * 修改购物车数量
     */
    @FormUrlEncoded
    @POST("user/changCartNum")
    fun changeCartNum(@Field("cart_id") cart_id: Int, @Field("goods_id") goods_id: Int, @Field("amount") amount: Int): Observable<String>

    // ****************************** 商品相关 ************************************/
    /**
     * 商品分类
     */
    @GET("categories")
    fun categories(@Query("pid") parent_id: Int): Observable<String>
    @GET("user/indexItem/getCategories/{id}")
    fun indexItemCategories(@Path("id") parent_id: Int): Observable<String>

    /**
     * Each map entry becomes one query parameter, its value turned into text with toString and
     * then URL-encoded. For example, a map of page to 1 and id to 5 yields
     * user/indexItem/goodsList?page=1&id=5. Parameters appear in the ArrayMap's iteration order,
     * which follows key hashes rather than insertion. An empty map adds no query. Because values
     * are Any, a nested list or object is sent as its toString text and is not expanded into
     * several parameters.
     */
    @GET("user/indexItem/goodsList")
    fun indexItemGoodsList(@QueryMap params: ArrayMap<String, Any>?): Observable<String>

    @GET("user/goodsSpecials")
    fun goodsSpecials(@Query("gc_id") gc_id: Int): Observable<String>
    /**
     * 获取商品列表
     */
    @GET("user/goodsList")
    fun getGoodsAll(): Observable<String>


    /**
     * 获取商品列表
     */
    @GET("user/goods")
    fun searchGoods(@QueryMap params: ArrayMap<String, Any>?): Observable<String>
    /**
     * 商品详情
     */
    @GET("user/goods/{id}")
    fun getGoodsDetail(@Path("id") id: Int): Observable<String>


    /**
     * 店铺列表
     */
    @GET("user/stores")
    fun stores(@QueryMap params: ArrayMap<String, Any>?): Observable<String>

    /**
     * 店铺详情
     */
    @GET("user/store/{id}")
    fun getStore(@Path("id") store_id: Int): Observable<String>

    /**
     * 店铺优惠券列表
     */
    @GET("user/storeCouponList")
    fun storeCouponList(@QueryMap params: ArrayMap<String, Any>?): Observable<String>
    // ****************************** 订单相关 ************************************/
    /**
     * 添加购物车
     */
    @FormUrlEncoded
    @POST("user/addCart")
    fun addCart(@FieldMap params: ArrayMap<String, Any>): Observable<String>

    /**
     * 购物车列表
     */
    @GET("user/cartList")
    fun cartList(): Observable<String>
    /**
     * 支付宝app支付
     */
    @POST("user/payment/alipayApp")
    fun alipayApp(@Body map: ArrayMap<String, Any>?): Observable<String>
    /**
     * 微信app支付
     */
    @POST("user/payment/wxpayApp")
    fun wxpayApp(@Body map: ArrayMap<String, Any>?): Observable<String>

    /**
     * 添加评价
     */
    @POST("user/orderEvaluate")
    fun orderEvaluate(@Body body: RequestBody): Observable<String>

    /**
     * 评价列表
     */
    @GET("user/evaluateList")
    fun evaluateList(@QueryMap params: ArrayMap<String, Any>): Observable<String>

    /**
     * 订单支付第一步
     */
    @POST("user/buyStep1")
    fun buyStep1(@Body map: ArrayMap<String, Any>): Observable<String>

    /**
     * 订单支付第二步
     */
    @POST("user/buyStep2")
    fun buyStep2(@Body map: ArrayMap<String, Any>): Observable<String>

    /**
     * 订单详情
     */
    @GET("user/order/{id}")
    fun getOrder(@Path("id") order_id: Int): Observable<String>

    /**
     * 获取物流信息
     */
    @GET("user/order/deliverInfo/{id}")
    fun deliverInfo(@Path("id") order_id: Int): Observable<String>

    /**
     * 获取订单列表
     */
    @GET("user/orders")
    fun orders(@QueryMap params: ArrayMap<String, Any>?): Observable<String>
    /**
     * 确认收货
     */
    @PATCH("user/order/{id}/confirmReceive")
    fun confirmReceive(@Path("id") order_id: Int): Observable<String>
    /**
     * 删除购物车
     */
    @POST("user/delCart")
    fun delCart(@Body params: ArrayMap<String, Any>): Observable<String>
    /**
     * 取消订单
     */
    @PATCH("user/order/{id}/cancel")
    fun cancelOrder(@Path("id") id: Int): Observable<String>
    /**
     * 取消订单
     */
    @POST("user/cancel")
    fun cancel(@Body params: ArrayMap<String, Any>): Observable<String>
    /**
     * 申请退款
     */
    @POST("user/applyRefund")
    fun applyRefund(@Body params: ArrayMap<String, Any>): Observable<String>

    /**
     * 退款详情
     */
    @GET("user/refundDetail/{id}")
    fun refundDetail(@Path("id") id: Int): Observable<String>
    /**
     * 退款原因列表
     */
    @GET("reasonList")
    fun reasonList(): Observable<String>
    /**
     * 退款寄回商品
     */
    @PATCH("user/refund/sendGoods/{id}")
    fun sendGoods(
        @Path("id") id: Int,
        @QueryMap params: ArrayMap<String, Any>
    ): Observable<String>
    /**
     * 快递公司列表
     */
    @GET("expressList")
    fun expressList(): Observable<String>
    /**
     * 获取二维码
     */
    @GET("/getMiniCode")
    fun getMiniCode(@QueryMap data: ArrayMap<String, Any>): Observable<String>
    /**
     * 优惠券列表
     */
    @GET("user/couponList")
    fun couponList(): Observable<String>
    // ****************************** 优惠券相关 ************************************/
    /**
     * 获取优惠券
     */
    @GET("user/coupons")
    fun coupons(@QueryMap params: ArrayMap<String, Any>?): Observable<String>
    /**
     * 领取优惠券
     */
    @PATCH("user/coupon/{id}")
    fun updateCoupon(@Path("id") coupon_id: Int): Observable<String>
    /**
     * 我的优惠券
     */
    @GET("user/myCoupons")
    fun myCoupons(): Observable<String>
    // ****************************** 帮助相关 ************************************/

    /**
     * 协议页面
     */
    @GET("userAgreement")
    fun userAgreement(@Query("type") type: Int): Observable<String>

    /**
     * 意见反馈
     */
    @POST("user/feedback")
    fun feedback(@Body params: ArrayMap<String, Any>): Observable<String>
    // ****************************** 消息相关 ************************************/
    /**
     * 消息列表
     */
    @GET("user/messages")
    fun messages(): Observable<String>
    /**
     * 注销用户
     */
    @PUT("user/registerUser/{id}")
    fun registerUser(@Path("id") user_id: Int): Observable<String>
    /**
     * 搜索记录
     */
    @GET("user/searchLog")
    fun searchLog(): Observable<String>
    /**
     * 删除搜索记录
     */
    @POST("user/delSearchLog")
    fun delSearchLog(): Observable<String>

    /**
     * 搜索推荐
     */
    @GET("user/searchRecommend")
    fun searchRecommend(@Query("keyword") keyword: String): Observable<String>

}
