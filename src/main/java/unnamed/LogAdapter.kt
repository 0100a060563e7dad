package unnamed

import android.util.Log

/**
 * Writes Logger output to android.util.Log under one tag.
 */
open class LogAdapter(private val tag: String = "ksb") {

    open fun log(message: String) {
        Log.d(tag, message)
    }
}
