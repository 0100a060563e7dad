/*
 * Version record with string timestamps; version_id defaults to 0 when the constructor omits it.
 */
package com.rc.ksb.bean

data class VersionBean(
    val created_at: String,
    val id: Int,
    val updated_at: String,
    val upgrade_at: String,
    val upload_url: String,
    val version_desc: String,
    val version_id: Int = 0,
    val version_name: String
)
