/*
 * Gson TypeToken that captures the List<ReasonBean> type for parsing refund reasons.
 */
package com.rc.ksb.ui.order

import com.google.gson.reflect.TypeToken
import com.rc.ksb.bean.ReasonBean

class ReasonListTypeToken : TypeToken<List<ReasonBean>>()
