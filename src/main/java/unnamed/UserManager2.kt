package unnamed

import android.content.Context
import android.os.Build
import com.rc.common.app.App

/**
 * Login state and the app's own version.
 */
object UserManager2 {

    /**
     * Logged in means a session token is cached (written on login, dropped on logout or expiry).
     */
    @JvmStatic
    fun isLoggedIn(): Boolean = !CacheManager.get(App.app.cacheDir).getString("token").isNullOrEmpty()

    @JvmStatic
    fun getVersionCode(context: Context): Int {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt()
        else @Suppress("DEPRECATION") info.versionCode
    }

    @JvmStatic
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
