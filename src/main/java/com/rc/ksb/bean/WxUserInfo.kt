/*
 * Pairs a token string with a nested User record of account and profile fields.
 */
package com.rc.ksb.bean

data class WxUserInfo(
    val token: String,
    val user: User
) {
    data class User(
        val avatar: String,
        val created_at: String,
        val email: String,
        val id: Int,
        val im_name: String,
        val im_password: String,
        val mobile: String? = "",
        val nickname: String,
        val notification_count: Int,
        val openId: Any,
        val socialite_id: Int,
        val registration_id: String,
        val sex: Int,
        val true_name: Any,
        val updated_at: String
    )
}
