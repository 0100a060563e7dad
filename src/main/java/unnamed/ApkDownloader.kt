/*
 * Fetches an update APK with ApiClient's shared OkHttpClient, so the auth and cache interceptors
 * also run on this request. The body is streamed to a fixed file that each download overwrites.
 * OkHttp delivers the callbacks on its own thread, and each is posted to the activity's UI thread.
 */
package unnamed

import android.app.Activity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * Downloads the update APK at url into cacheDir/apk/update.apk. The listener is called on the main
 * thread.
 */
class ApkDownloader(private val activity: Activity, private val url: String) {

    interface Listener {
        fun onPrepare()
        fun onError(e: Throwable?)
        fun onDownloaded(apkPath: String)
    }

    private var listener: Listener? = null

    /**
     * Returns this, so setListener and start can be chained.
     */
    fun setListener(listener: Listener): ApkDownloader {
        this.listener = listener
        return this
    }

    fun start() {
        listener?.onPrepare()
        val file = File(File(activity.cacheDir, "apk"), "update.apk")
        val request = Request.Builder().url(url).build()
        ApiClient.instance.getHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity.runOnUiThread { listener?.onError(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A non-2xx answer goes to onError like a network failure; a 404, for example,
                    // gives "HTTP 404".
                    if (!response.isSuccessful) throw IOException("HTTP " + response.code())
                    file.parentFile?.mkdirs()
                    response.body()!!.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                    activity.runOnUiThread { listener?.onDownloaded(file.path) }
                } catch (e: IOException) {
                    activity.runOnUiThread { listener?.onError(e) }
                } finally {
                    // Closing in finally frees the response after both success and error.
                    response.close()
                }
            }
        })
    }
}
