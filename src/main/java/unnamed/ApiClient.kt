package unnamed

import com.rc.common.app.App
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * One OkHttpClient and one Retrofit over ApiUrls.getBaseUrl(). Every request carries
 * "Authorization: <token>" while a token is cached, unless the call sets that header itself.
 */
class ApiClient private constructor() {

    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request()
            val token = CacheManager.get(App.app.cacheDir).getString("token")
            if (token.isNullOrEmpty() || request.header("Authorization") != null) {
                chain.proceed(request)
            } else {
                chain.proceed(request.newBuilder().header("Authorization", token).build())
            }
        }
        .addInterceptor(CacheInterceptor())
        .build()

    // Scalars comes first: every ApiService method returns the body as a String, while @Body
    // ArrayMap parameters are written as JSON by Gson.
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(ApiUrls.getBaseUrl() + "/")
        .client(httpClient)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    fun <T> create(service: Class<T>): T = retrofit.create(service)

    fun getHttpClient(): OkHttpClient = httpClient

    companion object {
        val instance: ApiClient by lazy { ApiClient() }
    }
}
