/*
 * Checks whether a package is installed by asking the PackageManager for its info;
 * NameNotFoundException means it is absent, and the WeChat and QQ checks pass fixed package names.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager

object AppInstallUtils {

    @JvmStatic
    fun isAppInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    @JvmStatic
    fun isWeChatInstalled(context: Context): Boolean = isAppInstalled(context, "com.tencent.mm")

    @JvmStatic
    fun isQQInstalled(context: Context): Boolean = isAppInstalled(context, "com.tencent.mobileqq")
}
