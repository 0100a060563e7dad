/*
 * Runs the search screen: a hot-term grid, live suggestions under the input, and a chip list of
 * past searches. The history list is the shared state. initData loads it from the cache, and
 * searches and the server search log append to it without duplicates. Changes are written back as
 * JSON under "searchHistory", or the key is removed on clear, and the list is redrawn into the
 * FlowLayout. onCreate must create the view model before initViews, because initData already calls
 * it. Typing asks the view model for suggestions, whose observer fills KeywordAdapter, and every
 * search path opens SearchResultActivity with a "keyword" extra.
 */
package com.rc.ksb.ui.search

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.common.widget.FlowLayout
import com.rc.ksb.R
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.search.adapter.KeywordAdapter
import com.rc.ksb.ui.search.adapter.SearchHotAdapter
import org.json.JSONArray
import unnamed.CacheManager
import unnamed.Logger
import com.lxj.xpopup.XPopup

class SearchActivity : BaseActivity(),View.OnClickListener,OnItemClickListener{
    private lateinit var viewModel: SearchViewModel
    private lateinit var adapter: SearchHotAdapter
    private lateinit var keywordAdapter: KeywordAdapter
    /**
     * Ordered list of past keywords, shared by all search paths and observers; a contains check
     * before each add keeps out duplicates.
     */
    private lateinit var history: ArrayList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        viewModel= ViewModelProviders.of(this,ViewModelFactory()).get(SearchViewModel::class.java)
        initViews()
    }

    /**
     * Both adapters send item clicks to onItemClick, and the four buttons send theirs to onClick.
     */
    fun initViews() {
        adapter= SearchHotAdapter()
        findViewById<RecyclerView>(R.id.rv_hot).layoutManager = GridLayoutManager(this,2)
        findViewById<RecyclerView>(R.id.rv_hot).adapter=adapter
        keywordAdapter= KeywordAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter=keywordAdapter
        adapter.setOnItemClickListener(this)
        keywordAdapter.setOnItemClickListener(this)
        findViewById<ImageView>(R.id.iv_search).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<Button>(R.id.btn_01).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_clear).setOnClickListener(this)
        initData()
        bindListeners()
    }
    
    
    /**
     * History is kept as a JSON string list under "searchHistory". A missing or empty value leaves
     * the list empty. This must run before bindListeners and any click, since they use the
     * lateinit history.
     */
    fun initData(){
        val historyJson = CacheManager.get(this).getString("searchHistory")
        history= ArrayList<String>()
        if (!TextUtils.isEmpty(historyJson)){
            val gson = Gson()
            val type = object : TypeToken<List<String>>() {}.type
            val jsonList = gson.fromJson<List<String>>(historyJson, type)
            history.addAll(jsonList)
        }
        findViewById<FlowLayout>(R.id.fl_01).setItems(history,Color.parseColor("#212121"),R.drawable.shape_search_flow_item_bg)

        // Keywords returned here are merged into the history by the searchLogLiveData observer.
        viewModel.fetchSearchLog()
    }

    override fun onClick(v: View){
         when(v.id){
            R.id.iv_search->{
                // An empty input is not saved to history but still opens the result screen with an
                // empty keyword. The whole list is written back to the cache here even when
                // nothing was added.
                val content = findViewById<EditText>(R.id.et_input).text.toString()
                if (!TextUtils.isEmpty(content)){
                    if (!history.contains(content)){
                        history.add(content)
                    }
                }
                CacheManager.get(this).put("searchHistory",Gson().toJson(history))
                findViewById<FlowLayout>(R.id.fl_01).setItems(history,Color.parseColor("#212121"),R.drawable.shape_search_flow_item_bg)
                val intent= Intent(this,SearchResultActivity::class.java)
                // SINGLE_TOP reuses a result screen that is already on top instead of stacking a
                // second one; the other search paths start it without this flag.
                intent.flags=Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("keyword",content)
                startActivity(intent)
            }

             R.id.btn_01,R.id.iv_back->{
                 finish()
             }

            R.id.iv_clear->{
                // The confirm block calls deleteSearchLog, whose result is only logged. It then
                // removes the cache key and clears the chips. Clearing history keeps the in-memory
                // list in step with the cache.
                XPopup.Builder(this)
                    .asConfirm("提示",
                        "您确认清空浏览历史？") {
                        viewModel.deleteSearchLog()
                        CacheManager.get(this).remove("searchHistory")
                        history.clear()
                        findViewById<FlowLayout>(R.id.fl_01).setItems(history,Color.parseColor("#212121"),R.drawable.shape_search_flow_item_bg)
                    }.show()
            }
        }
    }

    /**
     * 绑定监听器
     * 搜索历史、联想词等
     */
    fun bindListeners(){
        // A chip tap puts its text in the input with the cursor at the end and searches it at
        // once, leaving history unchanged because the chip is already in it.
        findViewById<FlowLayout>(R.id.fl_01).setOnItemClickListener { view, data ->
            findViewById<EditText>(R.id.et_input).setText(data)
            findViewById<EditText>(R.id.et_input).setSelection(data.length)
            val intent= Intent(this,SearchResultActivity::class.java)
            intent.putExtra("keyword",data)
            startActivity(intent)
        }
        findViewById<EditText>(R.id.et_input).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The field's text is read instead of s; clearing the field hides the suggestion
                // list, and any non-empty text requests new suggestions on each change.
                val content = findViewById<EditText>(R.id.et_input).text.toString()
                if (TextUtils.isEmpty(content)){
                    findViewById<RecyclerView>(R.id.recyclerView).visibility=View.GONE
                }else{
                    findViewById<RecyclerView>(R.id.recyclerView).visibility=View.VISIBLE
                    viewModel.fetchSuggestions(content)
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        // Handles the keyboard search key like the search icon, except that the cache is written
        // only when a new keyword was added and no SINGLE_TOP flag is set.
        findViewById<EditText>(R.id.et_input).setOnEditorActionListener { v, actionId, event ->
            if (actionId==EditorInfo.IME_ACTION_SEARCH){
                val content = findViewById<EditText>(R.id.et_input).text.toString()
                if (!TextUtils.isEmpty(content)){
                    if (!history.contains(content)){
                        history.add(content)
                        CacheManager.get(this).put("searchHistory",Gson().toJson(history))

                    }

                }
                findViewById<FlowLayout>(R.id.fl_01).setItems(history,Color.parseColor("#212121"),R.drawable.shape_search_flow_item_bg)
                val intent= Intent(this,SearchResultActivity::class.java)
                intent.putExtra("keyword",content)
                startActivity(intent)
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs after the search starts.
            return@setOnEditorActionListener false
        }
        // LiveData hands its current value to a new observer, so the result of fetchSearchLog,
        // called earlier in initData, still arrives here.
        viewModel.getSearchLogLiveData().observe(this, Observer {
            when(it){
                is Result.Success ->{
                    Logger.log(it.data)
                    // The server log is a JSON array of objects, and each "keyword" not already
                    // known is appended after the local entries; the merged list is then cached
                    // and redrawn.
                    val jsonArray = JSONArray(it.data)
                    val length = jsonArray.length()
                    for (i in 0 until length){
                        val keyword = jsonArray.optJSONObject(i).optString("keyword")
                        if (!history.contains(keyword)){
                            history.add(keyword)
                        }
                    }
                    CacheManager.get(this).put("searchHistory",Gson().toJson(history))
                    findViewById<FlowLayout>(R.id.fl_01).setItems(history,Color.parseColor("#212121"),R.drawable.shape_search_flow_item_bg)
                }

                is Result.Failure ->{
                    showToast(it.msg)
                }
                else -> {}
            }
        })
        viewModel.getSuggestLiveData().observe(this, Observer {
            when(it){
                is Result.Success ->{
                    val keywords= ArrayList<String>()
                    // Suggestions are rebuilt from scratch for each response, taking each object's
                    // "title". setKeyword gets the text in the input when the response is handled,
                    // which can differ from the text that was queried.
                    val jsonArray = JSONArray(it.data)
                    val length = jsonArray.length()
                    for (i in 0 until length){
                        val keyword = jsonArray.optJSONObject(i).optString("title")
                        keywords.add(keyword)
                    }
                    keywordAdapter.setKeyword(findViewById<EditText>(R.id.et_input).text.toString())
                    keywordAdapter.setNewData(keywords)
                    Logger.log(it.data)
                }
                is Result.Failure ->{
                    showToast(it.msg)
                }
                else -> {}
            }
        })
        viewModel.getDeleteSearchLogLiveData().observe(this, Observer {
            when(it){
                is Result.Success -> {
                    Logger.log("删除成功")
                }
                is Result.Failure -> {

                }
                else -> {}
            }
        })
    }

    /**
     * Only KeywordAdapter rows start a search here, and the suggestion string is passed as the
     * keyword without being added to history.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        if (adapter is KeywordAdapter){
            val item = adapter.getItem(position)
            val intent= Intent(this,SearchResultActivity::class.java)
            intent.putExtra("keyword",item)
            startActivity(intent)
        }
    }
}
