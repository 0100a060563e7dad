/*
 * Links a user_id to an sg_id, with two timestamp strings.
 */
package com.rc.ksb.bean

data class Pivot(
    val created_at: String,
    val sg_id: Int,
    val updated_at: String,
    val user_id: Int
)
