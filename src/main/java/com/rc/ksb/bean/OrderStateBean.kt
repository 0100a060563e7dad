/*
 * One page of OrderDetailBean results with paging counters; per_page is a String.
 */
package com.rc.ksb.bean

data class OrderStateBean(
    val current_page: Int,
    val data: List<OrderDetailBean>,
    val from: Int,
    val last_page: Int,
    val per_page: String,
    val total: Int
)
