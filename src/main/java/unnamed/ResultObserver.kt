/*
 * Turns JSON reply strings into Result values on a LiveData. Code 200 posts Success with the data
 * field. Codes 110, 120, 401 and 403 log the user out and open the login route. Other codes and
 * non-JSON bodies post Failure. On error, an HTTP failure posts Failure or routes to login, then
 * Error is always posted. The subscription is disposed on error or completion.
 */
package unnamed

import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.rc.common.app.App
import com.alibaba.android.arouter.launcher.ARouter
import com.rc.common.bean.Result
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException

/**
 * 网络请求结果回调,将结果发送到 LiveData
 */
class ResultObserver : Observer<String> {
    /**
     * Values are set with setValue, which LiveData allows only on the main thread, so results must
     * be observed there, for example after SchedulersTransformer's observeOn.
     */
    val resultLiveData = MutableLiveData<Result<String>>()
    var disposable: Disposable? = null
        private set

    /**
     * A body that is not a JSON object is a Failure with code 0, as is a missing code.
     */
    override fun onNext(t: String) {
        val jsonObject = try {
            JSONObject(t)
        } catch (e: JSONException) {
            resultLiveData.value = Result.Failure(0, "数据异常请，请稍后再试！")
            return
        }
        // optInt gives 0 when code is missing or not numeric, so such replies fall to the Failure
        // branch with code 0.
        val code = jsonObject.optInt("code")
        val msg = jsonObject.optString("message")
        val data = jsonObject.optString("data")
        when (code) {
            200 -> resultLiveData.value = Result.Success(data)
            // These codes post nothing to the LiveData, so observers see only the navigation.
            110, 120, 401, 403 -> {
                CacheManager.get(App.app.cacheDir).clear()
                UserManager.getInstance().logout()
                Toast.makeText(App.app, "请您重新登录", Toast.LENGTH_SHORT).show()
                ARouter.getInstance().build("/app/login").navigation()
            }
            else -> resultLiveData.value = Result.Failure(code, msg)
        }
    }

    override fun onError(e: Throwable) {
        e.printStackTrace()
        if (e is HttpException) {
            when (e.code()) {
                110, 120, 401, 403 -> {
                    CacheManager.get(App.app.cacheDir).remove("token")
                    ARouter.getInstance().build("/app/login").navigation()
                }
                // OkHttp also returns 504 for a forced-cache request with nothing cached.
                504 -> {
                    resultLiveData.value = Result.Failure(504, "访问网络超时,请您检查网络")
                }
                else -> {
                    val errMsg = e.response()!!.errorBody()?.string()
                    if (!errMsg.isNullOrEmpty()) {
                        Logger.log(errMsg)
                        try {
                            val jsonObject = JSONObject(errMsg)
                            resultLiveData.value = Result.Failure(e.code(), jsonObject.optString("message"))
                        } catch (e1: Exception) {
                            resultLiveData.value = Result.Failure(e.code(), "数据异常请，请稍后再试！")
                            e1.printStackTrace()
                        }
                    } else resultLiveData.value = Result.Failure(e.code(), e.response()!!.message())
                }
            }

        }
        // This also runs after every HTTP branch, so observers first receive the Failure and then
        // this Error.
        resultLiveData.value = Result.Error(e)
        disposable?.dispose()
    }

    override fun onComplete() {
        disposable?.dispose()
    }

    override fun onSubscribe(d: Disposable) {
        disposable = d
    }
}
