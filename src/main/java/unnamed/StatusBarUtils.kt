package unnamed

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * Status bar colour and icon mode of a screen's window.
 */
object StatusBarUtils {

    /**
     * Paints the status bar with the given colour.
     */
    @JvmStatic
    fun setColor(activity: Activity?, color: Int) {
        val window = activity?.window ?: return
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }

    /**
     * Dark status bar icons, for light backgrounds.
     */
    @JvmStatic
    fun setLightMode(activity: Activity?) {
        val decorView = activity?.window?.decorView ?: return
        decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    @JvmStatic
    fun setLightStatusBar(activity: Activity?) {
        setLightMode(activity)
    }

    /**
     * A transparent status bar with the content drawn under it.
     */
    @JvmStatic
    fun setTransparent(activity: Activity?) {
        val window = activity?.window ?: return
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        setColor(activity, Color.TRANSPARENT)
    }

    /**
     * The screens with a picture header: transparent status bar with light icons on the picture.
     */
    @JvmStatic
    fun initStatusBar(activity: Activity?) {
        setTransparent(activity)
        val decorView = activity?.window?.decorView ?: return
        decorView.systemUiVisibility = decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    /**
     * A transparent status bar over the screen's header, whose toolbar gets the title.
     */
    @JvmStatic
    fun setTranslucentForImageViewInFragment(activity: AppCompatActivity, title: String, toolbar: Toolbar?) {
        setTransparent(activity)
        StatusBarUtils2.initToolbar(activity, title, toolbar)
    }
}
