/*
 * Captures `List<CouponBean>` at runtime for Gson's generic list parsing.
 */
package com.rc.ksb.ui.user.coupon

import com.google.gson.reflect.TypeToken
import com.rc.ksb.bean.CouponBean

internal class CouponListType : TypeToken<List<CouponBean>>()
