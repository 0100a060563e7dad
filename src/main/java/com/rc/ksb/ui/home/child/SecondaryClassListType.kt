/*
 * Gson type token for reading a JSON array as a SecondaryClassBean list.
 */
package com.rc.ksb.ui.home.child

import com.google.gson.reflect.TypeToken
import com.rc.ksb.bean.SecondaryClassBean

class SecondaryClassListType: TypeToken<List<SecondaryClassBean>>() {
}
