/*
 * Shows a two-pane category browser: a left list of first-level categories read from the cached
 * home index, and a three-column grid on the right where each first-level category appears as a
 * full-width header followed by its second-level categories. The second-level lists come from the
 * cached "ClassList" JSON when it is present. Otherwise one categories request is sent per
 * first-level category, and the replies are sorted into per-parent buckets and appended to the
 * grid once all of them have completed. The left list must be filled before the grid is built,
 * because the grid headers, the requests and the bucket indexes all follow its order. Clicks and
 * scrolling keep the two panes in step, and tapping a second-level item opens
 * ClassificationActivity for it.
 */
package com.rc.ksb.ui.search

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.GridSpanSizeLookup
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.app.App
import com.rc.common.base.BaseFragment
import com.rc.ksb.R
import com.rc.ksb.bean.ClassificationItem
import com.rc.ksb.bean.HomeIndexBean
import com.rc.ksb.bean.SecondaryClassBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.account.AccountActivity
import com.rc.ksb.ui.home.child.ClassificationActivity
import com.rc.ksb.ui.im.MessageActivity
import com.rc.ksb.ui.search.adapter.ClassificationItemAdapter
import com.rc.ksb.ui.search.adapter.SearchAdapter
import org.json.JSONException
import org.json.JSONObject
import unnamed.ApiClient
import unnamed.ApiService
import com.alibaba.android.arouter.launcher.ARouter
import unnamed.CacheManager
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.reactivex.functions.Function
import unnamed.Logger
import io.reactivex.Observer
import unnamed.SchedulersTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import unnamed.StatusBarUtils
import unnamed.UserManager2
import com.lxj.xpopup.XPopup

/**
 * Acts as the click listener for both adapters and tells them apart by type in onItemClick.
 */
class SearchFragment : BaseFragment() ,OnItemClickListener{


    /**
     * Created in onCreateView, shown only while the network path of setupViews is loading, and
     * dismissed on completion or error.
     */
    private lateinit var loadingView: LoadingPopupView
    /**
     * Left list of first-level categories; its data order defines the order of the headers and
     * buckets in the grid.
     */
    private lateinit var adapter: SearchAdapter
    /**
     * Right grid holding header items (view type 0) and second-level items (view type 1) together
     * in one flat list.
     */
    private lateinit var contentAdapter: ClassificationItemAdapter
    /**
     * Runs before onViewCreated, so the loading popup already exists by the time setupViews may
     * show it.
     */
    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View? {

        StatusBarUtils.setLightMode(activity)
        StatusBarUtils.setColor(activity, Color.WHITE)

        loadingView = XPopup.Builder(requireContext()).asLoading()

        val viewModelFactory = ViewModelFactory()
        ViewModelProviders.of(this, viewModelFactory).get(SearchViewModel::class.java).apply {

        }
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    /**
     * Builds the left list from the cached "HomeIndexData" JSON; an empty or absent cache gives an
     * empty list, which leaves the grid empty and sends no requests. Only index 0 is built with
     * the extra true argument, so three categories yield one flagged item followed by two built
     * with the default.
     */
    private fun loadClassificationItems(): List<ClassificationItem> {
        val classificationItems = mutableListOf<ClassificationItem>()

        val cacheManager = CacheManager.get(requireContext())
        val homeIndexData = cacheManager.getString("HomeIndexData")
        if (!TextUtils.isEmpty(homeIndexData)) {
            val homeIndexBean = Gson().fromJson(homeIndexData, HomeIndexBean::class.java)
            val first_category = homeIndexBean.first_category
            for (i in first_category.indices) {
               if (i == 0) {
                   classificationItems.add(
                       ClassificationItem(
                           homeIndexBean.first_category[i].name,
                           homeIndexBean.first_category[i].id,homeIndexBean.first_category[i].pic,
                           true
                       )
                   )
               }else{
                   classificationItems.add(
                       ClassificationItem(
                           homeIndexBean.first_category[i].name,
                           homeIndexBean.first_category[i].id,homeIndexBean.first_category[i].pic
                       )
                   )
               }
            }


        }

        return classificationItems
    }

    //设置ui
    private fun setupViews() {
        // Order matters: the left list is filled here before anything below reads adapter.data.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context)
        adapter = SearchAdapter()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter.addData(loadClassificationItems())
        adapter.setOnItemClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_search).setOnClickListener {
            activity.let {
                val intent = Intent(context, SearchActivity::class.java)
                startActivity(intent)
            }
        }

        requireView().findViewById<ImageView>(R.id.iv_chat).setOnClickListener {
            if (!UserManager2.isLoggedIn()) {
                activity.let {
                    val intent = Intent(context, AccountActivity::class.java)
                    startActivity(intent)
                }
                return@setOnClickListener
            }
            activity.let {
                val intent = Intent(context, MessageActivity::class.java)
                startActivity(intent)
            }
        }

        contentAdapter = ClassificationItemAdapter()
        // Three columns; with SpanSizeLookup a header takes a whole row and second-level items
        // fill the rows three at a time.
        requireView().findViewById<RecyclerView>(R.id.rv_content).layoutManager =
            GridLayoutManager(context, 3)
        contentAdapter.setGridSpanSizeLookup(SpanSizeLookup)
        requireView().findViewById<RecyclerView>(R.id.rv_content).adapter = contentAdapter
        contentAdapter.setOnItemClickListener(this)

        val cacheManager = CacheManager.get(requireContext())
        // The cached value is a JSON array of arrays, one inner array per first-level category, so
        // index i is paired with adapter.data[i].
        val classList = cacheManager.getString("ClassList")
        if (!TextUtils.isEmpty(classList)){
           val classificationLists: ArrayList<List<SecondaryClassBean>>  =
               Gson().fromJson(classList, NestedListType().type)
            // Each header is added just before its own children, which is the layout the scroll
            // listener and onItemClick depend on.
            for (index in classificationLists.indices) {
                contentAdapter.addData(adapter.data[index])
                contentAdapter.addData((classificationLists[index]))
            }
        }else{
            // No cache: one categories request is built per first-level category, keyed by its id.
            loadingView.show()
            val data = adapter.data
            val observables = mutableListOf<Observable<String>>()
            for (i in data.indices) {

                val apiService = ApiClient.instance.create(ApiService::class.java)
                observables.add(apiService.categories(adapter.data[i].id))
            }
            // One empty bucket per first-level category, sized in advance so replies can be stored
            // by parent position in whatever order they arrive.
            val secondaryClassBeans = List<ArrayList<SecondaryClassBean>>(adapter.data.size) {
                arrayListOf()
            }

            val startTime = System.currentTimeMillis()
            // flatMap subscribes to every request at once and passes replies on as they come, so
            // they may not arrive in request order; the parent_id of each reply's first item
            // decides its bucket.
            Observable.fromIterable(observables)
                .flatMap(ItemTransformer)
                .compose(SchedulersTransformer.instance.getTransformer())
                .subscribe(object : Observer<String> {
                private var mDisposable: Disposable? = null

                override fun onSubscribe(d: Disposable) {
                    mDisposable = d
                }

                override fun onNext(response: String) {

                    Logger.log(response)
                    // An answer that is not JSON leaves its bucket empty, as an empty list does.
                    val json = try {
                        JSONObject(response)
                    } catch (e: JSONException) {
                        return
                    }
                    // Values are read with opt calls, so a missing code gives 0 and falls into the
                    // empty else branch.
                    val status = json.optInt("code")
                    val data = json.optString("data")
                    val msg = json.optString("message")
                    when(status){
                        // These codes drop the cached token and send the user to the login route
                        // in a new, cleared task; nothing is disposed here, so the remaining
                        // replies are still handled.
                        401, 403, 110, 120 -> {
                            //清除用户信息
                            CacheManager.get(App.app.cacheDir).remove("token")
                            ARouter.getInstance().build("/app/login")
                                .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .navigation()
                        }
                        200 -> {
                        // A null or empty list returns early and leaves that category's bucket
                        // empty; its header still appears in the grid with no children.
                        val classificationLists: List<SecondaryClassBean>? =
                            Gson().fromJson(data, SecondaryClassListType().type)
                            if(classificationLists.isNullOrEmpty())
                                return
                        // Example: if the left list holds ids 5, 8 and 9 and this reply's first
                        // item has parent_id 8, index is 1 and bucket 1 is replaced with the
                        // reply.
                        val parent=   adapter.data.find {  it.id ==classificationLists[0].parent_id}
                        val index =  adapter.data.indexOf(parent)
                        Logger.log(index)
                        secondaryClassBeans[index].clear()
                        secondaryClassBeans[index].addAll(classificationLists)
                    }else ->{}
                    }

                }

                // After onError, onComplete is not called, so on this path the grid receives no
                // headers or items.
                override fun onError(t: Throwable) {
                    t.printStackTrace()

                    loadingView.dismiss()
                }

                // Runs once after every request has replied, and the grid is filled only here, in
                // left-list order: with three categories it becomes header 0, bucket 0, header 1,
                // bucket 1, header 2, bucket 2.
                override fun onComplete() {
                    val time = System.currentTimeMillis() - startTime
                    val message = "花费的时间是$time"
                    Logger.log(message)
                    loadingView.dismiss()
                    mDisposable?.dispose()
                    // 所有的异步计算都完成后被调用
                    for (i in secondaryClassBeans.indices) {
                        contentAdapter.addData(adapter.data[i])
                        contentAdapter.addData(secondaryClassBeans[i])
                    }
                }
            })
        }
        // Added last, after the grid adapter is attached; on the network path the grid stays empty
        // until onComplete.
        setupScrollListener()

    }

    /**
     * BRVAH hands the view type as the second argument: type 0, a first-category header, takes all
     * 3 columns, so each header fills its own row. Every other item takes one column.
     */
    object SpanSizeLookup : GridSpanSizeLookup {
        override fun getSpanSize(gridLayoutManager: GridLayoutManager, viewType: Int, position: Int): Int {
            return when (viewType) {
                0 -> {
                    3
                }else ->{
                    1
                }

            }

        }

    }

    /**
     * These TypeToken subclasses keep the generic list types at runtime, so Gson can build typed
     * lists instead of erased ones.
     */
    class NestedListType : TypeToken<ArrayList<List<SecondaryClassBean>>>()

    class SecondaryClassListType : TypeToken<List<SecondaryClassBean>>()



    /**
     * Applied to each request inside flatMap. Subscribing on the io scheduler lets the requests
     * run in parallel, and results are delivered on the main thread, where the adapters and
     * buckets are touched. The log call prints the Observable object, not a response.
     */
    object ItemTransformer : Function<Observable<String>, Observable<String>> {
        override fun apply(observable: Observable<String>): Observable<String> {
            Logger.log(observable)
            return observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    //滚动监听
    private fun setupScrollListener() {
        // 在 Fragment 中监听 contentRecyclerView 的滚动
        requireView().findViewById<RecyclerView>(R.id.rv_content).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Only a header at the first visible position changes the selection; when a
            // second-level item is at the top, the left list keeps its current selection. Example:
            // once the header for category B is the first visible item, the left item whose text
            // is B is selected and all others are deselected.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as GridLayoutManager
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                // Guard so nothing runs if the left list has no adapter.
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.let{
                    val searchAdapter = view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter as SearchAdapter
                    val classificationItemAdapter = recyclerView.adapter as ClassificationItemAdapter
                    val itemType = classificationItemAdapter.getItemViewType(firstVisibleItemPosition)
                    if (itemType == 0) {
                        // 处理第一个位置的 ViewType 为 0 的逻辑
                        val firstVisibleItem = classificationItemAdapter.getItem(firstVisibleItemPosition) as ClassificationItem
                        searchAdapter.data.forEach { item ->
                            item.isSelected = firstVisibleItem.text == item.text
                        }
                        searchAdapter.notifyDataSetChanged()
                    }
                }

            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Both adapters register this fragment, so the adapter's type picks the branch.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        if (adapter is SearchAdapter) {
            // 只选中被点击的item
            val clickedItem = adapter.getItem(position)
            adapter.data.forEach { item ->
                item.isSelected =  clickedItem==item
            }
            val classificationItemAdapter = requireView().findViewById<RecyclerView>(R.id.rv_content).adapter as ClassificationItemAdapter
            // Finds the grid header whose text matches the clicked category. If none exists, for
            // example before the network load completes, only the selection changes.
            val filteredItems = classificationItemAdapter.data.filter { item ->
                item.itemType == 0 && (item as ClassificationItem).text == clickedItem.text
            }
            if(filteredItems.isNotEmpty()){
               val headerPosition= classificationItemAdapter.data.indexOf(filteredItems[0])
                val gridLayoutManager = requireView().findViewById<RecyclerView>(R.id.rv_content)
                    .layoutManager as GridLayoutManager
                // Offset 0 puts the header at the top edge, which also makes the scroll listener
                // select the same left item.
                gridLayoutManager
                    .scrollToPositionWithOffset(headerPosition, 0)
            }
                adapter.notifyDataSetChanged()
        } else if (adapter is ClassificationItemAdapter) {
            val item = adapter.getItem(position)
            // 获取第二个RecyclerView的ViewType为0的id
            if (item.itemType == 1) {
                val secondaryClassBean = item as SecondaryClassBean

                // Walks back from the clicked position to the nearest header, which is its parent
                // because each header comes before its children. Example: in a grid of [H_A, a1,
                // a2, H_B, b1], clicking b1 at position 4 stops at position 3 and sends pid as
                // H_B's id and classId as b1's id.
                for (i in position downTo 0 ) {

                    if(adapter.getItemViewType(i) == 0){
                       val clickedFirst= adapter.getItem(i) as ClassificationItem
                            val intent = Intent(context, ClassificationActivity::class.java)
                            intent.putExtra("pid", clickedFirst.id)
                            intent.putExtra("classId", secondaryClassBean.id)
                            startActivity(intent)
                        break
                    }

                }
            }
        }
    }
}
