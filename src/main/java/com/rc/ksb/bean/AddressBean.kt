/*
 * Holds one Gson-parsed address record.
 */
package com.rc.ksb.bean

import com.google.gson.annotations.SerializedName

data class AddressBean(
    val address: String,
    val area: String,
    val city: String,
    val created_at: String,
    val id: Int,
    var is_default: String,
    val phone: String,
    val province: String,
    val updated_at: String,
    @SerializedName(alternate = ["seller_name"], value = "userName") val userName: String,
    @SerializedName(alternate = ["supplier_id"], value = "user_id") val user_id: Int
)
