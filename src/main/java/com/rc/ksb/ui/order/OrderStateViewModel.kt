/*
 * Holds one MediatorLiveData per order or refund operation and exposes each as a LiveData for an
 * order screen to observe. Each public method asks ProductRepository for a LiveData and adds it as
 * a source of the matching mediator. On the first value, the method removes that source and copies
 * the value into the mediator. A value reaches a mediator only while its exposed property has an
 * active observer, because a mediator subscribes to its sources only then. All operations share
 * the one repository passed in, whose disposables are disposed when the ViewModel is cleared.
 */
package com.rc.ksb.ui.order

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.rc.common.bean.Result

import unnamed.ProductRepository

class OrderStateViewModel(private val dataSource: ProductRepository) : ViewModel(){

    //退货发货
    private val sendRefundGoodsSource= MediatorLiveData<Result<String>>()
    /**
     * Read-only view of sendRefundGoodsSource; it is filled by sendRefundGoods.
     */
    val sendRefundGoodsResult:LiveData<Result<String>>
        get() = sendRefundGoodsSource

    //推荐商品
    private val recommendGoodsSource= MediatorLiveData<Result<String>>()
    val recommendGoods:LiveData<Result<String>>
        get() = recommendGoodsSource

    //订单详情
    private val orderSource= MediatorLiveData<Result<String>>()
    val order:LiveData<Result<String>>
        get() = orderSource

    //订单评价
    private val evaluateOrderSource= MediatorLiveData<Result<String>>()
    /**
     * Declared var with an initial value rather than a getter, so assigning another LiveData here
     * leaves evaluateOrder still writing to evaluateOrderSource, and observers of the new object
     * never see those results; the same holds for deliverInfo, confirmReceiveResult and
     * refundReasons.
     */
    var evaluateOrderResult:LiveData<Result<String>> =evaluateOrderSource

    //订单物流
    private val deliverInfoSource= MediatorLiveData<Result<String>>()
    var deliverInfo:LiveData<Result<String>> =deliverInfoSource

    //确认收货
    private val confirmReceiveSource= MediatorLiveData<Result<String>>()
    var confirmReceiveResult:LiveData<Result<String>> =confirmReceiveSource

    //获取退款原因
    private val refundReasonsSource= MediatorLiveData<Result<String>>()
    var refundReasons:LiveData<Result<String>> =refundReasonsSource

    //申请或取消退款
    private val applyRefundSource= MediatorLiveData<Result<String>>()
    val applyRefundResult:LiveData<Result<String>>
        get() = applyRefundSource

    //退款详情
    private val refundDetailSource= MediatorLiveData<Result<String>>()
    val refundDetail:LiveData<Result<String>>
        get() = refundDetailSource

    /**
     * Filled only by loadRefund from submitByMap, and kept apart from applyRefundSource, which
     * applyRefund fills, so the two refund calls never overwrite each other's result.
     */
    private val refundSource= MediatorLiveData<Result<String>>()
    val refund:LiveData<Result<String>>
        get() = refundSource

    //订单信息数据获取
    private val shipSource= MediatorLiveData<Result<String>>()
    val ship:LiveData<Result<String>>
        get() = shipSource

    //快递公司列表
    private val expressCompaniesSource= MediatorLiveData<Result<String>>()
    val expressCompanies:LiveData<Result<String>>
        get() = expressCompaniesSource

    //商家地址
    private val supplierAddressSource= MediatorLiveData<Result<String>>()
    val supplierAddress:LiveData<Result<String>>
        get() = supplierAddressSource

    //订单列表
    private val orderListSource= MediatorLiveData<Result<String>>()
    val orderList:LiveData<Result<String>>
        get() = orderListSource

    //取消订单
    private val cancelOrderSource= MediatorLiveData<Result<String>>()
    val cancelOrderResult:LiveData<Result<String>>
        get() = cancelOrderSource
    /**
     * Disposes the repository's disposables when this ViewModel is cleared; because the repository
     * comes in through the constructor, any other holder of the same instance sees it disposed
     * too.
     */
    public override fun onCleared() {
        super.onCleared()
        dataSource.disposables.dispose()
    }

    fun loadExpressCompanies(){
        val source = dataSource.getExpressList()
        // MediatorLiveData only subscribes to this source while it has an active observer, so the
        // result is delivered once the screen observes expressCompanies. If the repository returns
        // the same LiveData instance on a second call before the first is removed, addSource
        // throws because the observer differs.
        expressCompaniesSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                // Removing the source in its first callback means only the first value the
                // repository emits is forwarded, and any later emission on that LiveData is
                // dropped. Removing it before setting the value also lets the same LiveData
                // instance be added again on a later call without addSource throwing.
                expressCompaniesSource.removeSource(source)
                expressCompaniesSource.value=t
            }
        })
    }

    fun loadShip(request:ArrayMap<String,Any>){
        // The cast throws ClassCastException if submitForm returns a LiveData that is not a
        // MutableLiveData, although addSource itself only needs a LiveData.
        val source = dataSource.submitForm(request) as MutableLiveData
        shipSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                shipSource.removeSource(source)
                shipSource.value=t
            }
        })
    }

    fun loadRecommendGoods(request:ArrayMap<String,Any>){
        val source = dataSource.getRecommendGoods(request)
        // Calling this again before the first response arrives adds a second source; each source
        // delivers once, so recommendGoods ends up holding whichever response arrives last.
        recommendGoodsSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                recommendGoodsSource.removeSource(source)
                recommendGoodsSource.value=t
            }
        })
    }

    fun loadRefundDetail(id:Int){
        val source = dataSource.getRefundDetail(id)
        refundDetailSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                refundDetailSource.removeSource(source)
                refundDetailSource.value=t
            }
        })
    }
    //获取物流信息
    fun loadDeliverInfo(id:Int){
        val source = dataSource.getDeliverInfo(id)
        deliverInfoSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                deliverInfoSource.removeSource(source)
                deliverInfoSource.value=t
            }
        })
    }

    fun loadOrder(id:Int){
        val source = dataSource.getOrderDetail(id)
        orderSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                orderSource.removeSource(source)
                orderSource.value=t
            }
        })
    }

    fun evaluateOrder(request:ArrayMap<String,Any>){
        val source = dataSource.evaluateOrder(request)
        evaluateOrderSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                evaluateOrderSource.removeSource(source)
                evaluateOrderSource.value=t
            }
        })
    }

    fun confirmReceive(id:Int){
        val source = dataSource.confirmReceive(id)
        confirmReceiveSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                confirmReceiveSource.removeSource(source)
                confirmReceiveSource.value=t
            }
        })
    }

    fun loadRefund(request:ArrayMap<String,Any>){
        // Same cast as in loadShip, here on the result of submitByMap, with the same
        // ClassCastException if the returned object is not a MutableLiveData.
        val source = dataSource.submitByMap(request)as MutableLiveData
        refundSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                refundSource.removeSource(source)
                refundSource.value=t
            }
        })
    }

    fun applyRefund(request:ArrayMap<String,Any>){
        val source = dataSource.applyRefund(request)
        applyRefundSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                applyRefundSource.removeSource(source)
                applyRefundSource.value=t
            }
        })
    }

    fun loadRefundReasons(){
        val source = dataSource.getReasonList()
        refundReasonsSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                refundReasonsSource.removeSource(source)
                refundReasonsSource.value=t
            }
        })
    }

    fun loadSupplierAddress(orderId:Int,goodsId:Int){
        // Builds the request body here so callers pass only the two ids; for orderId 5 and goodsId
        // 7 the map sent is order_id=5, goods_id=7.
        val requestBody= ArrayMap<String,Any>()
        requestBody["order_id"]=orderId
        requestBody["goods_id"]=goodsId

        val source = dataSource.getSupplierAddress(requestBody)
        supplierAddressSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                supplierAddressSource.removeSource(source)
                supplierAddressSource.value=t
            }
        })
    }

    fun loadOrderList(title:String,page:Int){
        // Every tab uses the same page size and paging flag, so callers choose only the page
        // number and, through the title, the state filter.
        val requestData= ArrayMap<String,Any>()
        //请求页码
        requestData["page"]=page
        //每页加载多少条数据
        requestData["pageSize"]=10
        //是否启用分页查询
        requestData["is_paginate"]=1

        // Each of the four known titles maps to an order_state code, and any other title adds no
        // order_state key, so that request carries no state filter. For example,
        // loadOrderList("待发货", 2) sends page=2, pageSize=10, is_paginate=1 and order_state=20.
        when(title){
            "待付款"->{requestData["order_state"]=10}
            "待发货"->{requestData["order_state"]=20}
            "待收货"->{requestData["order_state"]=30}
            "待评价"->{requestData["order_state"]=40}
        }
        val source = dataSource.getOrders(requestData)
        orderListSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                orderListSource.removeSource(source)
                orderListSource.value=t
            }
        })
    }

    /**
     * The cancellation outcome reaches cancelOrderResult only while it is observed; with no active
     * observer the mediator holds the source unsubscribed until an observer attaches.
     */
    fun cancelOrder(id:Int){
        val source = dataSource.cancelOrder(id)
        cancelOrderSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                cancelOrderSource.removeSource(source)
                cancelOrderSource.value=t
            }
        })
    }

    fun sendRefundGoods(refundId:Int,params: ArrayMap<String, Any>){
        // refundId is passed as its own argument rather than inside params, and the single result
        // is read through sendRefundGoodsResult.
        val source = dataSource.sendRefundGoods(refundId,params)
        sendRefundGoodsSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                sendRefundGoodsSource.removeSource(source)
                sendRefundGoodsSource.value=t
            }
        })
    }
}
