package unnamed

import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.rc.common.bean.Result
import io.reactivex.disposables.CompositeDisposable
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

/**
 * Data of "mine": the user centre, profile, footprints, recommended goods and my coupons.
 */
class UserCenterRepository {

    private val disposables = CompositeDisposable()

    fun getDisposables(): CompositeDisposable = disposables

    /** Deletes the footprints with these ids ("3,7"). */
    fun deleteFootprints(ids: String): MutableLiveData<Result<String>> = disposables.load { delFootprint(ids) }

    /** A page of footprints. */
    fun getFootprints(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> = disposables.load { footprintList(map) }

    /** Recommended goods. */
    fun getRecommendGoods(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> = disposables.load { searchGoods(map) }

    /** The user's coupons. */
    fun getMyCoupons(): MutableLiveData<Result<String>> = disposables.load { myCoupons() }

    fun fetchUserInfo(): MutableLiveData<Result<String>> = disposables.load { userCenter() }

    fun modifyInfo(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> = disposables.load { userInfo(map) }

    /** Uploads the picture file at path as the multipart part "image". */
    fun uploadAvatar(path: String): MutableLiveData<Result<String>> {
        val file = File(path)
        val part = MultipartBody.Part.createFormData("image", file.name, RequestBody.create(MediaType.parse("image/*"), file))
        return disposables.load { uploadAvatar(part) }
    }
}
