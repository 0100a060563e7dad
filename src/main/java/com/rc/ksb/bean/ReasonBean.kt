/*
 * Holds a reason text with id, sort value and timestamps.
 */
package com.rc.ksb.bean

data class ReasonBean(
    val created_at: String,
    val id: Int,
    val reason_info: String,
    val sort: Int,
    val updated_at: String
)
