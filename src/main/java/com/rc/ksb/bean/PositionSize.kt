/*
 * Holds a url and state alongside integer x, y, w, h.
 */
package com.rc.ksb.bean

data class PositionSize(
    val h: Int,
    val state: Int,
    val url: String,
    val w: Int,
    val x: Int,
    val y: Int
)
