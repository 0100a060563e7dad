package com.rc.ksb.ui.order

import com.google.gson.reflect.TypeToken
import com.rc.ksb.bean.ClassBean

/**
 * Gson type used to parse the delivery response into a ClassBean list.
 */
class ExpressListTypeToken : TypeToken<ArrayList<ClassBean>>()
