/*
 * Screen that shows either an HTML fragment or a web page, chosen by the intent extras. onCreate
 * reads the url and content extras and configures the WebView first. If content is non-empty, it
 * hides the WebView and renders the HTML into a text view inside a scroll view, fetching images
 * through TextViewImageGetter. Otherwise it hides the scroll view and loads the url. The chrome
 * client drives the progress bar.
 */
package com.rc.ksb.ui.web

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.rc.common.base.BaseActivity
import com.rc.ksb.R

import kotlinx.android.synthetic.main.activity_web.*

import unnamed.TextViewImageGetter

class WebActivity : BaseActivity() {

    /**
     * 网页链接
     */
    var url = "www.baidu.com"

    /**
     * 网页内容
     */
    var content = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        // 工具条
        id_toolbar.setNavigationOnClickListener {
            finish()
        }

        // 加载内容
        intent.extras?.run {
            // This runs only when extras exist. A missing key then yields an empty string instead
            // of the field's initial value.
            url = getString("url", "")
            content = getString("content", "")
        }

        // 初始化浏览器
        initWebView()

        // Content takes priority, so when both extras are present the url is never loaded.
        if (!TextUtils.isEmpty(content)) {
            webView.visibility = View.GONE
            scrollView.visibility = View.VISIBLE

            val imageGetter = TextViewImageGetter(tv_text)
            tv_text.text = Html.fromHtml(content, imageGetter, null)

        } else {
            scrollView.visibility = View.GONE
            webView.visibility = View.VISIBLE
            webView.loadUrl(url)
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        webView.run {
            with(settings) {
                cacheMode = WebSettings.LOAD_NO_CACHE
                //开启 DOM storage API 功能
                domStorageEnabled = true
                //开启 database storage API 功能
                databaseEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                // 将webView设置为自适应屏幕大小
                useWideViewPort = true
                // 将图片调整到适合webView的大小
                loadWithOverviewMode = true
                // 设置是否阻止从网络加载资源
                blockNetworkLoads = false
                // 设置是否自动加载图片
                loadsImagesAutomatically = true
                // 设置布局样式
                layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
                // 设置文字大小
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // On KitKat and later, this replaces the SINGLE_COLUMN value set just above.
                    // Older versions keep SINGLE_COLUMN and get the largest text size instead.
                    layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
                } else {
                    textSize = WebSettings.TextSize.LARGEST
                }
                // 设置是否显示缩放控件
                setDisplayZoomControls(false)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On Lollipop and later, an https page will not load http subresources.
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                }

                javaScriptEnabled = true
                //设置允许访问文件数据
                allowFileAccess = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // File URLs may not read other files or other origins, although general file
                    // access stays enabled.
                    allowFileAccessFromFileURLs = false
                    allowUniversalAccessFromFileURLs = false
                }
                //设置默认文本编码
                defaultTextEncodingName = "utf-8"
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, progress: Int) {
                // 设置进度条
                progressBar.progress = progress
                // Once progress reaches 100, the bar stays hidden, so later navigations in the
                // same screen show no progress.
                if (progress == 100) {
                    progressBar.visibility = View.GONE
                }
                super.onProgressChanged(view, progress)
            }
        }

        // Setting any WebViewClient keeps link navigation inside this WebView instead of handing
        // it to another app.
        webView.webViewClient = PageWebViewClient()
    }

    class PageWebViewClient : WebViewClient() {

    }
}
