/*
 * Reduces TextWatcher to a single callback: afterTextChanged forwards the text as a String, and
 * the other two hooks do nothing.
 */
package com.rc.ksb.ui.account

import android.text.Editable
import android.text.TextWatcher

internal class TextWatcherAdapter(private val callback: (s: String) -> Unit) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        callback.invoke(s.toString())
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }
}
