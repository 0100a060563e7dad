/*
 * Holds a banner entry parsed from JSON, with its image, title, sort order and status.
 */
package com.rc.ksb.bean

data class BannerBean(
    val created_at: String,
    val id: Int,
    val image: String,
    val sort: Int,
    val status: Int,
    val title: String,
    val updated_at: String
) {
}
