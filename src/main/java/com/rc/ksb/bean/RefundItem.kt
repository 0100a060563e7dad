/*
 * Holds a time, content and state, all stored as strings.
 */
package com.rc.ksb.bean

data class RefundItem(val time : String,val content : String,val state : String)
