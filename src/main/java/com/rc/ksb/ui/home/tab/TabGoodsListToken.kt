/*
 * Gson type token, used by the specials observer, for the same HomeItemGoods list.
 */
package com.rc.ksb.ui.home.tab

import com.google.gson.reflect.TypeToken
import com.rc.ksb.bean.HomeItemGoods

class TabGoodsListToken : TypeToken<List<HomeItemGoods>>() {
}
