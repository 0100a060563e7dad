/*
 * Screen for rating every item of one order plus the store's service and delivery, then sending it
 * all through OrderStateViewModel. The order arrives as a sticky EventBus event, which fills the
 * adapter and sets orderId. A footer under the list holds the two store RatingBars, whose
 * listeners update text labels. On submit, values are read back from the row views, packed into a
 * nested map and sent while a loading popup shows. The result observer dismisses that popup, then
 * either closes the screen or shows the error message.
 */
package com.rc.ksb.ui.order

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.RatingBar
import android.widget.TextView
import androidx.collection.ArrayMap
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.EvaluationEdit
import com.rc.ksb.bean.OrderDetailBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.order.adapter.EvaluationEditAdapter
import com.rc.ksb.ui.order.widget.InputBoxView
import kotlinx.android.synthetic.main.activity_evaluation.*
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.Subscribe
import unnamed.Logger
import org.greenrobot.eventbus.EventBus
import com.lxj.xpopup.XPopup

/**
 * 发布评价
 */
class EvaluationActivity : BaseActivity(), View.OnClickListener {
    private lateinit var viewModel: OrderStateViewModel
    private lateinit var adapter: EvaluationEditAdapter

    private lateinit var loadingView: LoadingPopupView   //加载框
    /**
     * Stays 0 until onEvent delivers the order.
     */
    private var orderId = 0



    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_submit -> {
                // Values come from the row views returned by getViewByPosition, not from
                // adapter.data, so what the user typed into each row is what gets sent.
                val evaluationEditList = ArrayList<EvaluationEdit>()
                val recyclerList = adapter.data
                for (index in 0 until recyclerList.size) {
                    val checkBox = adapter.getViewByPosition(index, R.id.checkBox) as CheckBox
                    val inputBoxView = adapter.getViewByPosition(index, R.id.textBox) as InputBoxView
                    val ratingBar = adapter.getViewByPosition(index, R.id.ratingBar) as RatingBar

                    val isCheck = if (checkBox.isChecked) 1 else 0
                    val content = inputBoxView.getText()
                    // Any item over 100 characters stops the whole submission with a toast, and
                    // nothing is sent.
                    if (content.length > 100) {
                        showToast("内容不能超过100字")
                        return
                    }
                    // The float rating is truncated, e.g. 3.5 stars becomes 3.
                    val rbNum = ratingBar.rating.toInt()

                    val orderItemId = adapter.getItem(index).id
                    evaluationEditList.add(EvaluationEdit(rbNum, orderItemId, content, isCheck))
                }

                // The footer inflated in initView is the first child of the adapter's footer
                // layout.
                val footerRow = adapter.footerLayout?.getChildAt(0)!!
                val ratingBar = footerRow.findViewById<RatingBar>(R.id.ratingBar)
                val serviceRating = ratingBar.rating.toInt()


                val ratingBar2 = footerRow.findViewById<RatingBar>(R.id.ratingBar2)
                val deliveryRating = ratingBar2.rating.toInt()


                // The payload looks like {order_id, goods_evaluate: [EvaluationEdit…],
                // store_evaluate: {service_credit, delivery_credit}}.
                val map = ArrayMap<String, Any>()
                map["order_id"] = orderId
                map["goods_evaluate"] = evaluationEditList

                val storeEvaluateEdit = ArrayMap<String, Any>()
                storeEvaluateEdit["service_credit"] = serviceRating
                storeEvaluateEdit["delivery_credit"] = deliveryRating

                map["store_evaluate"] = storeEvaluateEdit

                Logger.log(Gson().toJson(map))

                // The popup stays up until the evaluateOrderResult observer dismisses it.
                loadingView.show()
                viewModel.evaluateOrder(map)


            }

        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_evaluation)

        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(OrderStateViewModel::class.java)
        // Created before initView so that submit and the observer can both use it.
        loadingView = XPopup.Builder(this).asLoading()

        initView()
    }

    private fun initView() {

        iv_back.setOnClickListener { finish() }
        tv_submit.setOnClickListener(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = EvaluationEditAdapter()
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.lib_shape_line_divider_transparent_8)!!)
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.adapter = adapter

        // Inflated with a null parent, so any layout params on the XML root are not applied.
        val footerView = layoutInflater.inflate(R.layout.recycler_footer_evaluation, null)

        adapter.addFooterView(footerView)

        val ratingBar = footerView.findViewById<RatingBar>(R.id.ratingBar)
        ratingBar.onRatingBarChangeListener = ServiceRatingListener(footerView)
        val ratingBar2 = footerView.findViewById<RatingBar>(R.id.ratingBar2)
        ratingBar2.onRatingBarChangeListener = DeliveryRatingListener(footerView)

        observeViewModel()
    }


    private fun observeViewModel() {


        // The popup is dismissed for every result type. Success closes the screen, Failure shows
        // its message and keeps the screen open, and any other result is ignored.
        viewModel.evaluateOrderResult.observe(this, Observer { result ->
            loadingView.dismiss()
            when (result) {
                is Result.Success -> {
                    Logger.log(result.data)
                    finish()
                }

                is Result.Failure -> {
                    showToast(result.msg)
                }
                else -> {}
            }
        })

    }



    /**
     * Turns the delivery star count into a label in tv_rating2. A fractional rating is truncated,
     * so 2.5 shows "差".
     */
    class DeliveryRatingListener(private val footerView: View): RatingBar.OnRatingBarChangeListener {
        override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
            val ratingNum = ratingBar.rating.toInt()
            when (ratingNum) {
                // Forces a minimum of one star. Setting the rating in code calls this listener
                // again with 1, which then writes the label.
                0 -> ratingBar.rating = 1f
                1 -> footerView.findViewById<TextView>(R.id.tv_rating2).text = "很差"
                2 -> footerView.findViewById<TextView>(R.id.tv_rating2).text = "差"
                3 -> footerView.findViewById<TextView>(R.id.tv_rating2).text = "一般"
                4 -> footerView.findViewById<TextView>(R.id.tv_rating2).text = "很好"
                5 -> footerView.findViewById<TextView>(R.id.tv_rating2).text = "非常好"
            }
        }
    }



    /**
     * Same mapping as DeliveryRatingListener, written into tv_rating1 for the service rating.
     */
    class ServiceRatingListener(private val footerView: View) : RatingBar.OnRatingBarChangeListener {
        override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
            val ratingNum = ratingBar.rating.toInt()
            when (ratingNum) {
                0 -> ratingBar.rating = 1f
                1 -> footerView.findViewById<TextView>(R.id.tv_rating1).text = "很差"
                2 -> footerView.findViewById<TextView>(R.id.tv_rating1).text = "差"
                3 -> footerView.findViewById<TextView>(R.id.tv_rating1).text = "一般"
                4 -> footerView.findViewById<TextView>(R.id.tv_rating1).text = "很好"
                5 -> footerView.findViewById<TextView>(R.id.tv_rating1).text = "非常好"
            }
        }
    }

    /**
     * Registration happens in onStart but removal only here, so the activity stays subscribed
     * while stopped. The isRegistered checks keep it from registering twice.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }


    /**
     * Registering delivers the last sticky OrderDetailBean at once. The adapter already exists by
     * then, because onCreate runs first.
     */
    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }



    /** ------------- Event Event -------------- **/

    //订单详情设置
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(orderDetailBean: OrderDetailBean) {
        // Replaces the rows with the order's items. Because the event stays sticky, it is
        // delivered again whenever registration happens anew.
        adapter.setNewData(orderDetailBean.items as MutableList<OrderDetailBean.Cart>)

        this.orderId = orderDetailBean.id

    }


}
