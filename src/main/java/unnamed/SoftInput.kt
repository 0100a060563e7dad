package unnamed

import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.rc.common.app.App

/**
 * The soft keyboard of the app's window.
 */
object SoftInput {

    /**
     * Shows the keyboard when it is hidden and hides it when it is shown.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun toggle() {
        val manager = App.app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }
}
