/*
 * Immutable user profile fields, with timestamps kept as plain strings rather than parsed dates.
 */
package com.rc.ksb.bean

data class UserBean(
    val avatar: String,
    val created_at: String,
    val email: String,
    val id: Int,
    val mobile: String,
    val nickname: String,
    val true_name: String,
    val updated_at: String
)
