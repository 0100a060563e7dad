/*
 * Pairs a resource id with text; subText is mutable and defaults to null.
 */
package com.rc.ksb.bean

data class UserCenterItem(val resId: Int, val text: String, var subText: String? = null)
