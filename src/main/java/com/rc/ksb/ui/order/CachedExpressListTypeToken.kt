package com.rc.ksb.ui.order

import com.google.gson.reflect.TypeToken
import com.rc.ksb.bean.ClassBean

/**
 * Same ClassBean list type, used to parse the cached expressList JSON.
 */
class CachedExpressListTypeToken : TypeToken<ArrayList<ClassBean>>()
