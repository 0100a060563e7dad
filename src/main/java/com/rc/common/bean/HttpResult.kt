/*
 * Response envelope pairing a status code and message with a non-null payload.
 */
package com.rc.common.bean

data class HttpResult<out T : Any>(val code:Int,val message:String,val data:T)
