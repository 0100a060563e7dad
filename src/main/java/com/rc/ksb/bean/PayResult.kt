/*
 * Reads a payment result from a string map into three read-only properties that only this class
 * sets.
 */
package com.rc.ksb.bean

import android.text.TextUtils

class PayResult(rawResult: Map<String, String>) {
    var resultStatus: String? = null
        private set
    var result: String? = null
        private set
    var memo: String? = null
        private set

    /**
     * Only the keys resultStatus, result and memo are copied; any other key is ignored, and a
     * missing key leaves its property null.
     */
    init {
        for (key in rawResult.keys) {
            if (TextUtils.equals(key, "resultStatus")) {
                resultStatus = rawResult[key]
            } else if (TextUtils.equals(key, "result")) {
                result = rawResult[key]
            } else if (TextUtils.equals(key, "memo")) {
                memo = rawResult[key]
            }
        }
    }

    /**
     * Null fields print as null, e.g. only resultStatus x gives
     * resultStatus={x};memo={null};result={null}.
     */
    override fun toString(): String {
        return "resultStatus={" + resultStatus + "};memo={" + memo
            .toString() + "};result={" + result + "}"
    }
}
