/*
 * pay passes the order map unchanged to wxpayApp through load on one CompositeDisposable, and
 * getRegistration returns that same CompositeDisposable.
 */
package unnamed

import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.rc.common.bean.Result
import io.reactivex.disposables.CompositeDisposable

/**
 * WeChat Pay parameters of an order.
 */
class PayRepository {

    private val disposables = CompositeDisposable()

    fun getRegistration(): CompositeDisposable = disposables

    fun pay(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> = disposables.load { wxpayApp(map) }
}
