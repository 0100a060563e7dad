/*
 * Pairs an access token, its expiry and token type with a nested user record.
 */
package com.rc.ksb.bean

data class RegisterBean(
    val access_token: String,
    val expires_in: Int,
    val token_type: String,
    val user: User
) {
    /**
     * The last four fields are nullable and default to empty strings when omitted.
     */
    data class User(
        val avatar: String,
        val created_at: String,
        val email: String,
        val id: Int,
        val mobile: String,
        val nickname: String,
        val true_name: String,
        val updated_at: String,
        val openId: String? = "",
        val im_name: String? = "",
        val im_password: String? = "",
        val registration_id: String? = ""

    )
}
