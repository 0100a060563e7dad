/*
 * Wraps a context. On API 17 and above it returns a context built from a newly constructed
 * Configuration; below that the same context is returned unchanged.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build

object ConfigContextUtils {
    /**
     * Delegates to createConfigContext, so both entry points give the same result.
     */
    @JvmStatic
    fun wrapContext(context: Context): Context {
        return createConfigContext(context)
    }

    @JvmStatic
    @SuppressLint("ObsoleteSdkInt")
    fun createConfigContext(context: Context): Context {
        var context = context
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val configuration = Configuration()
            context = context.createConfigurationContext(configuration)
        }
        return context
    }
}
