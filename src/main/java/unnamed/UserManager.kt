package unnamed

import android.content.Context
import com.rc.common.app.App

/**
 * The user's stored profile and IM data (phone, AccountIm, ImPassword, nickname, avatar ...), kept in
 * SharedPreferences. The session token itself lives in CacheManager (see UserManager2).
 */
class UserManager private constructor(context: Context) {

    private val preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE)

    fun getString(key: String): String? = preferences.getString(key, null)

    fun getString(key: String, defValue: String): String = preferences.getString(key, defValue) ?: defValue

    fun put(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun getInt(key: String): Int = preferences.getInt(key, 0)

    fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    /**
     * Marks that a user has signed in on this device.
     */
    fun setLoggedIn() {
        preferences.edit().putBoolean("logged_in", true).apply()
    }

    /**
     * Forgets everything stored for the user.
     */
    fun logout() {
        preferences.edit().clear().apply()
    }

    companion object {

        /**
         * preferences[context] gives the store of that context; usable before the App is set up.
         */
        val preferences = Stores()

        @JvmStatic
        fun getInstance(): UserManager = preferences[App.app]
    }

    class Stores {
        operator fun get(context: Context?): UserManager = UserManager(context ?: App.app)
    }
}
