/*
 * Holds seven payment request strings; `package` is backticked because it is a Kotlin keyword.
 */
package com.rc.ksb.bean

data class WxPayBean(
    val appid: String,
    val noncestr: String,
    val `package`: String,
    val partnerid: String,
    val prepayid: String,
    val sign: String,
    val timestamp: String
)
