/*
 * Supplies Gson the generic List of ShopBean type so a JSON array parses into shop beans.
 */
package com.rc.ksb.ui.shop

import com.google.gson.reflect.TypeToken
import com.rc.ksb.bean.ShopBean

class ShopBeanListTypeToken : TypeToken<List<ShopBean>>()
