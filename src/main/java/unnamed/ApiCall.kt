package unnamed

import androidx.lifecycle.MutableLiveData
import com.rc.common.bean.Result
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

/**
 * One backend call as the repositories make it (see CartRepository): the ApiService request runs on
 * the io scheduler, its answer reaches the returned LiveData through a ResultObserver on the main
 * thread, and the subscription joins this bag.
 */
fun CompositeDisposable.load(request: ApiService.() -> Observable<String>): MutableLiveData<Result<String>> {
    val observer = ResultObserver()
    ApiClient.instance.create(ApiService::class.java)
            .request()
            .compose(SchedulersTransformer.instance.transformer)
            .subscribe(observer)
    observer.disposable?.let { add(it) }
    return observer.resultLiveData
}
