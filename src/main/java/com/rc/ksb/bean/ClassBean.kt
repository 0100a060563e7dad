/*
 * Gson-mapped category entry; name accepts either a "name" or "e_name" key, and selected defaults
 * to false.
 */
package com.rc.ksb.bean

import com.google.gson.annotations.SerializedName

data class ClassBean(
    val id: Int,
    @SerializedName(value = "name", alternate = ["e_name"])
    val name: String,
    val pic: String,

    var selected: Boolean = false
)
