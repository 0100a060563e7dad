package com.rc.common.util

import com.chad.library.adapter.base.module.BaseLoadMoreModule
import com.rc.common.bean.Result

/**
 * A non-Success answer to the next page this list is loading shows the retry footer, whose tap asks
 * for that page again; it returns true then, so the caller moves its page counter back one.
 * ResultObserver posts an HTTP error as Failure and then Error: only the first finds the list loading.
 */
fun BaseLoadMoreModule.failLoadingPage(result: Result<*>?): Boolean {
    if (result is Result.Success<*> || !isLoading) return false
    loadMoreFail()
    return true
}
