/*
 * Base fragment with a toast helper and a keyed cache emptied whenever its view is destroyed.
 */
package com.rc.common.base

import android.widget.Toast
import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {

    /**
     * Null until a subclass assigns it, and clearing a null cache does nothing.
     */
    var cache :HashMap<Any,Any>? = null

    fun showToast(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * 清除缓存的view
     */
    open fun clearCache(){
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }


}
