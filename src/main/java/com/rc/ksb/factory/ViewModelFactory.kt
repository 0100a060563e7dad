/*
 * Creates each screen's ViewModel with a new repository instance, for use as a
 * ViewModelProvider.Factory. create tests the requested class against a fixed list of ViewModel
 * types in order, builds the first match with its paired repository and casts it to T. Any other
 * class ends in an IllegalArgumentException. The factory holds no state, so every call builds a
 * fresh repository.
 */
package com.rc.ksb.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.rc.ksb.ui.account.AccountViewModel
import com.rc.ksb.ui.address.AddressViewModel
import com.rc.ksb.ui.goods.GoodsViewModel
import com.rc.ksb.ui.home.child.ChildViewModel
import com.rc.ksb.ui.home.coupon.CouponViewModel
import com.rc.ksb.ui.home.hot.HotViewModel
import com.rc.ksb.ui.im.MessageViewModel
import com.rc.ksb.ui.order.OrderStateViewModel
import com.rc.ksb.ui.recommend.RecommendViewModel
import com.rc.ksb.ui.search.SearchViewModel
import com.rc.ksb.ui.setting.SettingViewModel
import com.rc.ksb.ui.shop.ShopViewModel
import com.rc.ksb.ui.shoppingcart.ShoppingCartViewModel
import com.rc.ksb.ui.user.UserCenterViewModel
import com.rc.ksb.ui.user.collect.CollectViewModel
import com.rc.ksb.wxapi.PayModel

import unnamed.AccountRepository
import unnamed.CartRepository
import unnamed.ChildRepository
import unnamed.CollectRepository
import unnamed.CouponRepository
import unnamed.HotRepository
import unnamed.MessageRepository
import unnamed.OrderRepository
import unnamed.PayRepository
import unnamed.ProductRepository
import unnamed.RecommendRepository
import unnamed.RequestRepository
import unnamed.SearchRepository
import unnamed.SettingRepository
import unnamed.ShopRepository
import unnamed.UserCenterRepository

/**
 * ViewModel工厂类
 */
class ViewModelFactory : ViewModelProvider.Factory {

    /**
     * The casts to T are unchecked; each one runs only after modelClass has been found assignable
     * from the type that branch builds.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom is true when modelClass is the listed class or one of its supertypes,
        // so a request for a shared supertype such as ViewModel itself takes the first branch; the
        // order of the branches decides the result.
        return when {
            // 登录相关
            modelClass.isAssignableFrom(AccountViewModel::class.java) -> {
                AccountViewModel(AccountRepository()) as T
            }

            // 地址相关
            modelClass.isAssignableFrom(AddressViewModel::class.java) -> {
                // Repositories are not always paired by name: AddressViewModel is built with
                // OrderRepository, and GoodsViewModel, OrderStateViewModel and
                // ShoppingCartViewModel below are likewise paired with differently named
                // repositories.
                AddressViewModel(OrderRepository()) as T
            }

            modelClass.isAssignableFrom(GoodsViewModel::class.java) -> {
                GoodsViewModel(CartRepository()) as T
            }
            modelClass.isAssignableFrom(HotViewModel::class.java) -> {
                HotViewModel(HotRepository()) as T
            }
            modelClass.isAssignableFrom(ChildViewModel::class.java) -> {
                ChildViewModel(ChildRepository()) as T
            }
            modelClass.isAssignableFrom(CouponViewModel::class.java) -> {
                CouponViewModel(CouponRepository()) as T
            }
            modelClass.isAssignableFrom(RecommendViewModel::class.java) -> {
                RecommendViewModel(RecommendRepository()) as T
            }
            modelClass.isAssignableFrom(SearchViewModel::class.java) -> {
                SearchViewModel(SearchRepository()) as T
            }

            // 订单相关
            modelClass.isAssignableFrom(OrderStateViewModel::class.java) -> {
                OrderStateViewModel(ProductRepository()) as T
            }

            // 购物车
            modelClass.isAssignableFrom(ShoppingCartViewModel::class.java) -> {
                ShoppingCartViewModel(RequestRepository()) as T
            }

            // 消息
            modelClass.isAssignableFrom(MessageViewModel::class.java) -> {
                MessageViewModel(MessageRepository()) as T
            }

            // 个人中心
            modelClass.isAssignableFrom(UserCenterViewModel::class.java) -> {
                UserCenterViewModel(UserCenterRepository()) as T
            }
            modelClass.isAssignableFrom(CollectViewModel::class.java) -> {
                CollectViewModel(CollectRepository()) as T
            }

            // 店铺
            modelClass.isAssignableFrom(ShopViewModel::class.java) -> {
                ShopViewModel(ShopRepository()) as T
            }

            // 设置
            modelClass.isAssignableFrom(SettingViewModel::class.java) -> {
                SettingViewModel(SettingRepository()) as T
            }

            // 支付
            modelClass.isAssignableFrom(PayModel::class.java) -> {
                // PayModel lives in the wxapi package but is created through this same factory,
                // with a PayRepository.
                PayModel(PayRepository()) as T
            }

            else -> {
                // Every class not listed above ends here, including any ViewModel that has not
                // been given its own branch, so the caller gets this exception instead of an
                // instance.
                throw IllegalArgumentException("Unknown ViewModel class")
            }
        }
    }
}
