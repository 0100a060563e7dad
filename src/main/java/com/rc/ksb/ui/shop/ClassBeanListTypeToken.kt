/*
 * Supplies Gson the generic List of ClassBean type so a JSON array parses into class beans.
 */
package com.rc.ksb.ui.shop

import com.google.gson.reflect.TypeToken
import com.rc.ksb.bean.ClassBean

class ClassBeanListTypeToken : TypeToken<List<ClassBean>>()
