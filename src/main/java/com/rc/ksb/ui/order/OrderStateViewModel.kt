package com.rc.ksb.ui.order

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.rc.common.bean.Result

import unnamed.ProductRepository

/**
 * Each load method forwards the first result of one repository call into its own MediatorLiveData,
 * and screens observe only the LiveData view of it.
 */
class OrderStateViewModel(private val dataSource: ProductRepository) : ViewModel(){

    //评论
    private val evaluateSource= MediatorLiveData<Result<String>>()
    /**
     * Read-only view of evaluateSource; it is filled by loadOrderUpdate.
     */
    val evaluate:LiveData<Result<String>>
        get() = evaluateSource

    //确认订单
    private val confirmSource= MediatorLiveData<Result<String>>()
    val confirm:LiveData<Result<String>>
        get() = confirmSource

    //订单物流
    private val logisticsSource= MediatorLiveData<Result<String>>()
    val logistics:LiveData<Result<String>>
        get() = logisticsSource

    //订单提交
    private val orderSubmitSource= MediatorLiveData<Result<String>>()
    var orderSubmit:LiveData<Result<String>> =orderSubmitSource

    //支付
    private val paymentSource= MediatorLiveData<Result<String>>()
    var payment:LiveData<Result<String>> =paymentSource

    //取消订单
    private val cancelSource= MediatorLiveData<Result<String>>()
    var cancel:LiveData<Result<String>> =cancelSource

    //获取评论
    private val reviewSource= MediatorLiveData<Result<String>>()
    var reviews:LiveData<Result<String>> =reviewSource

    //申请或取消退款
    private val ordersSource= MediatorLiveData<Result<String>>()
    val orders:LiveData<Result<String>>
        get() = ordersSource

    //收货
    private val receiptSource= MediatorLiveData<Result<String>>()
    val receipt:LiveData<Result<String>>
        get() = receiptSource

    private val refundSource= MediatorLiveData<Result<String>>()
    val refund:LiveData<Result<String>>
        get() = refundSource

    //订单信息数据获取
    private val shipSource= MediatorLiveData<Result<String>>()
    val ship:LiveData<Result<String>>
        get() = shipSource

    //列表信息数据获取
    private val deliverySource= MediatorLiveData<Result<String>>()
    val delivery:LiveData<Result<String>>
        get() = deliverySource

    //商品信息
    private val goodsSource= MediatorLiveData<Result<String>>()
    val goods:LiveData<Result<String>>
        get() = goodsSource

    //订单列表
    private val orderListSource= MediatorLiveData<Result<String>>()
    val orderList:LiveData<Result<String>>
        get() = orderListSource

    //订单详情
    private val orderDetailSource= MediatorLiveData<Result<String>>()
    val orderDetail:LiveData<Result<String>>
        get() = orderDetailSource
    public override fun onCleared() {
        super.onCleared()
        dataSource.disposables.dispose()
    }

    fun loadDelivery(){
        val source = dataSource.loadAllProducts()
        // MediatorLiveData only subscribes to this source while it has an active observer, so the
        // result is delivered once the screen observes delivery. If the repository returns the
        // same LiveData instance on a second call before the first is removed, addSource throws
        // because the observer differs.
        deliverySource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                // Removing the source first makes this one-shot. Later emissions from the same
                // source are ignored, and each new call attaches a fresh source. Two calls made
                // before either replies each forward their own first value, in whatever order they
                // arrive.
                deliverySource.removeSource(source)
                deliverySource.value=t
            }
        })
    }

    fun loadShip(request:ArrayMap<String,Any>){
        val source = dataSource.submitForm(request) as MutableLiveData
        shipSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                shipSource.removeSource(source)
                shipSource.value=t
            }
        })
    }

    fun loadConfirm(request:ArrayMap<String,Any>){
        val source = dataSource.searchByMap(request)
        confirmSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                confirmSource.removeSource(source)
                confirmSource.value=t
            }
        })
    }

    fun loadReceipt(id:Int){
        val source = dataSource.cancelById(id)
        receiptSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                receiptSource.removeSource(source)
                receiptSource.value=t
            }
        })
    }
    //获取支付
    fun loadPayment(id:Int){
        val source = dataSource.enableById(id)
        paymentSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                paymentSource.removeSource(source)
                paymentSource.value=t
            }
        })
    }

    fun loadLogistics(id:Int){
        val source = dataSource.disableById(id)
        logisticsSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                logisticsSource.removeSource(source)
                logisticsSource.value=t
            }
        })
    }

    fun loadOrderSubmit(request:ArrayMap<String,Any>){
        val source = dataSource.uploadJson(request)
        orderSubmitSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                orderSubmitSource.removeSource(source)
                orderSubmitSource.value=t
            }
        })
    }

    fun loadCancel(id:Int){
        val source = dataSource.removeById(id)
        cancelSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                cancelSource.removeSource(source)
                cancelSource.value=t
            }
        })
    }

    fun loadRefund(request:ArrayMap<String,Any>){
        val source = dataSource.submitByMap(request)as MutableLiveData
        refundSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                refundSource.removeSource(source)
                refundSource.value=t
            }
        })
    }

    fun loadOrders(request:ArrayMap<String,Any>){
        val source = dataSource.updateByMap(request)
        ordersSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                ordersSource.removeSource(source)
                ordersSource.value=t
            }
        })
    }

    fun loadReviews(){
        val source = dataSource.loadDefault()
        reviewSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                reviewSource.removeSource(source)
                reviewSource.value=t
            }
        })
    }

    /**
     * The request body always carries exactly these two keys.
     */
    fun loadGoods(orderId:Int,goodsId:Int){
        val requestBody= ArrayMap<String,Any>()
        requestBody["order_id"]=orderId
        requestBody["goods_id"]=goodsId

        val source = dataSource.queryByMap(requestBody)
        goodsSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                goodsSource.removeSource(source)
                goodsSource.value=t
            }
        })
    }

    /**
     * Requests a fixed page size of 10 with pagination on. For example, page 2 with "待发货" sends
     * {page=2, pageSize=10, is_paginate=1, order_state=20}.
     */
    fun loadOrderList(title:String,page:Int){
        val requestData= ArrayMap<String,Any>()
        //请求页码
        requestData["page"]=page
        //每页加载多少条数据
        requestData["pageSize"]=10
        //是否启用分页查询
        requestData["is_paginate"]=1

        // A title that matches none of these sends no order_state key at all, so the request is
        // not narrowed by state.
        when(title){
            "待付款"->{requestData["order_state"]=10}
            "待发货"->{requestData["order_state"]=20}
            "待收货"->{requestData["order_state"]=30}
            "待评价"->{requestData["order_state"]=40}
        }
        val source = dataSource.saveByMap(requestData)
        orderListSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                orderListSource.removeSource(source)
                orderListSource.value=t
            }
        })
    }

    fun loadOrderDetail(id:Int){
        val source = dataSource.deleteById(id)
        orderDetailSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                orderDetailSource.removeSource(source)
                orderDetailSource.value=t
            }
        })
    }

    /**
     * The result goes to evaluate, not to a separate update stream, so observers of evaluate also
     * receive order update results.
     */
    fun loadOrderUpdate(orderId:Int,entVO: ArrayMap<String, Any>){
        val source = dataSource.updateByIdMap(orderId,entVO)
        evaluateSource.addSource(source,object :Observer<Result<String>>{
            override fun onChanged(t: Result<String>) {
                evaluateSource.removeSource(source)
                evaluateSource.value=t
            }
        })
    }
}
