/*
 * A full-width, white part-shadow popup that lists classes in a flow layout, marks the one whose
 * name equals the given text, and reports a tapped class before closing. Callers chain the
 * setters, which only store values, and must do so before onCreate, because onCreate reads the
 * class list and selected text once to set flags and fill the adapter. Closing by any path goes
 * through dismiss, which notifies the dismiss listener after the popup's own dismissal.
 */
package com.rc.ksb.ui.home.child.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.luck.picture.lib.tools.ScreenUtils
import com.lxj.xpopup.impl.PartShadowPopupView
import com.rc.ksb.R
import com.rc.ksb.bean.ClassBean
import com.rc.ksb.ui.home.child.FlowLayoutManager
import com.rc.ksb.ui.home.child.adapter.ClassificationPopupAdapter

class ClassificationPopupView(context: Context) :
    PartShadowPopupView(context), View.OnClickListener, OnItemClickListener {

    private var selectListener: SelectListener? = null
    private var dismissListener: DismissListener? = null

    private lateinit var adapter: ClassificationPopupAdapter
    private var viewCache: HashMap<Int, View?>? = null

    private var selectedText = ""
    /**
     * This list holds references to the caller's ClassBean objects, so the selected flags set in
     * onCreate change those same objects.
     */
    private var classList = ArrayList<ClassBean>()

    fun setSelectListener(listener: SelectListener): ClassificationPopupView {
        this.selectListener = listener
        return this
    }

    fun setDismissListener(listener: DismissListener): ClassificationPopupView {
        this.dismissListener = listener
        return this
    }

    fun setSelectedText(text: String): ClassificationPopupView {
        this.selectedText = text
        return this
    }

    fun setClassList(list: List<ClassBean>): ClassificationPopupView {
        classList.clear()
        classList.addAll(list)
        return this
    }

    override fun getPopupBackground(): Drawable {
        return ColorDrawable(Color.WHITE)
    }

    override fun dismiss() {
        super.dismiss()
        dismissListener?.dismiss()
    }

    override fun getPopupWidth(): Int {
        return ScreenUtils.getScreenWidth(context)
    }

    override fun onCreate() {
        super.onCreate()
        adapter = ClassificationPopupAdapter()

        getChildView<RecyclerView>(R.id.recyclerView)!!.layoutManager = FlowLayoutManager()
        getChildView<RecyclerView>(R.id.recyclerView)!!.adapter = adapter
        adapter.setOnItemClickListener(this)

        // Every flag is reset first, then only the first class whose name matches is marked. With
        // duplicate names the later ones stay unmarked, and with no match nothing is highlighted.
        classList.forEach { it.selected = false }
        val selectedClassList = ArrayList<ClassBean>()
        classList.filterTo(selectedClassList) { it.name == selectedText }
        if (selectedClassList.isNotEmpty()) selectedClassList[0].selected = true

        adapter.addData(classList)
    }

    override fun onClick(v: View) {
        when (v.id) {
        }
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The item is read from the field adapter, not the parameter. The select listener sees the
        // class before dismiss fires the dismiss listener.
        val item = this.adapter.getItem(position)
        selectListener?.onSelect(item)
        dismiss()
    }

    private fun <T : View> getChildView(id: Int): T? {
        // Views are looked up once and cached by id in a lazily created map. A null lookup is
        // stored but retried on the next call, since null counts as a miss.
        if (null == viewCache) viewCache = HashMap()
        var view = viewCache!![id]
        if (null == view) {
            view = findViewById<T?>(id)
            viewCache!![id] = view
        }
        return view as T?
    }

    override fun getImplLayoutId(): Int {
        return R.layout.view_popup_classification_more
    }

    interface SelectListener {
        fun onSelect(classBean: ClassBean?)
    }

    interface DismissListener {
        fun dismiss()
    }
}
