/*
 * Outcome type with three cases: a non-null payload, a code and message, or a thrown exception.
 */
package com.rc.common.bean

sealed class Result<out T >{

    data class Success<out T: Any>(val data:T) : Result<T>()
    data class Failure(val code:Int,val msg:String) : Result<Nothing>()
    data class Error(val t:Throwable):Result<Nothing>()

    /**
     * The when is exhaustive over the sealed cases, so adding a case needs a branch here.
     */
    override fun toString(): String {
        return when(this){
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[exception=$t]"
            is Failure -> "Failure[code=$code,msg=$msg]"
        }
    }

}
