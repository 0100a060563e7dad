/*
 * Immutable record of one system message, holding reply text, type code and paging counts.
 */
package com.rc.ksb.bean

data class SystemMsg(
    val id: Int,
    val reply_content: String,
    val type: Int,
    val current_page: Int,
    val total: Int
)
