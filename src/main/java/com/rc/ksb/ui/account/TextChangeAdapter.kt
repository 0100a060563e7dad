/*
 * Adapts a String-taking lambda to TextWatcher, calling it with the whole text after each change
 * and ignoring the other callbacks.
 */
package com.rc.ksb.ui.account

import android.text.Editable
import android.text.TextWatcher

class TextChangeAdapter(private val handler: (String) -> Unit) : TextWatcher {
    override fun afterTextChanged(s: Editable?) = handler(s.toString())
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
