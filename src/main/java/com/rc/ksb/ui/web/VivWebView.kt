/*
 * A WebView that passes its context through ConfigContextUtils.wrapContext before the WebView
 * superclass receives it.
 */
package com.rc.ksb.ui.web

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

import unnamed.ConfigContextUtils

class VivWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(ConfigContextUtils.wrapContext(context), attrs)
