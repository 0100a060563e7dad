/*
 * Shows search suggestions as plain list rows and paints the first occurrence of the current
 * keyword in red. The keyword must be set before rows bind, because changing it does not rebind
 * rows already shown.
 */
package com.rc.ksb.ui.search.adapter

import android.text.Html
import android.text.TextUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class KeywordAdapter : BaseQuickAdapter<String, BaseViewHolder>(
    android.R.layout.simple_list_item_1,
    null
) {

    @JvmField
    var keyword = ""

    override fun convert(helper: BaseViewHolder, item: String) {
        // An empty keyword matches at index 0, so the whole item becomes the suffix and the red
        // span is empty.
        if (item.contains(keyword)) {
            val indexOfKeyword = item.indexOf(keyword)
            val keywordLength = keyword.length
            val prefix = item.substring(0, indexOfKeyword)
            val keywordStr = item.substring(indexOfKeyword, indexOfKeyword + keywordLength)
            val suffix = item.substring(indexOfKeyword + keywordLength, item.length)
            // Each piece is HTML-escaped so markup in the suggestion shows literally. For example,
            // keyword "ab" in "x<ab>" gives prefix "x<", match "ab" and suffix ">".
            val text = TextUtils.htmlEncode(prefix) + "<font color=#ff0000>" + TextUtils.htmlEncode(keywordStr) +
                    "</font>" + TextUtils.htmlEncode(suffix)
            helper.setText(android.R.id.text1, Html.fromHtml(text))
        } else {
            helper.setText(android.R.id.text1, item)
        }
    }

    fun setKeyword(keyword: String) {
        this.keyword = keyword
    }
}
