/*
 * Gson type token that lets the filter results be parsed into a typed HomeItemGoods list.
 */
package com.rc.ksb.ui.home.tab

import com.google.gson.reflect.TypeToken
import com.rc.ksb.bean.HomeItemGoods

class HotGoodsListToken : TypeToken<List<HomeItemGoods>>() {

}
