package unnamed

import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.rc.common.bean.Result
import io.reactivex.disposables.CompositeDisposable

/**
 * Data of the coupon centre.
 */
class CouponRepository {

    private val disposables = CompositeDisposable()

    fun getDisposables(): CompositeDisposable = disposables

    fun claimCoupon(id: Int): MutableLiveData<Result<String>> = disposables.load { updateCoupon(id) }

    /** The platform coupons. */
    fun getPlatformCoupons(): MutableLiveData<Result<String>> = disposables.load { couponList() }

    /** The goods classes the store coupons are grouped by. */
    fun getGoodsClasses(): MutableLiveData<Result<String>> = disposables.load { classList() }

    /** Store coupons of one class (gc_id 0 = all), paged. */
    fun getCouponList(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> = disposables.load { storeCouponList(map) }
}
