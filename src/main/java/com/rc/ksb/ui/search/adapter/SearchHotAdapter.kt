/*
 * Inflates recycler_item_search_hot_text for every item of any type and binds nothing into it.
 */
package com.rc.ksb.ui.search.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R

class SearchHotAdapter : BaseQuickAdapter<Any, BaseViewHolder>(
    R.layout.recycler_item_search_hot_text,
    null
) {

    override fun convert(helper: BaseViewHolder, item: Any) {
    }
}
