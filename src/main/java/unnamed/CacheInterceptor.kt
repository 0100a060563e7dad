package unnamed

import com.rc.common.app.App
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

class CacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response { // 1.获取请求
        var request = chain.request() // 2.无网络时修改请求的缓存策略
        if (!NetworkUtil.isNetworkConnected(App.app)) {
            request = request.newBuilder()
                .cacheControl(CacheControl.FORCE_CACHE)
                .build()
        } // 3.继续处理请求
        val response = chain.proceed(request)
        // Connectivity is checked again here, so a change during proceed decides which header is
        // written.
        val cacheResponse = if (NetworkUtil.isNetworkConnected(App.app)) {
            val maxAge = 5 * 60 // 有网络时的缓存时间
            response.newBuilder()
                .header("Cache-Control", "public, max-age=$maxAge")
                .removeHeader("Pragma")
                .build()
        } else {
            val maxStale = 60 * 60 * 24 * 28 // 无网络时允许使用的缓存时间
            response.newBuilder()
                .header(
                    "Cache-Control",
                    "public, only-if-cached, max-stale=$maxStale"
                )
                .removeHeader("Pragma")
                .build()
        }
        // 返回带缓存策略的响应
        return cacheResponse
    }
}
