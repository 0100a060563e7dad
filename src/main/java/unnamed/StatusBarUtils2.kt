/*
 * initToolbar blanks the toolbar's own title and shows the text in a centred TextView, which later
 * calls find again by its tag. It also adds a back arrow tinted with the title colour when no
 * navigation icon is set.
 */
package unnamed

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * Toolbar set-up shared by the screens: a centred title and a back arrow (the screens handle its
 * click).
 */
object StatusBarUtils2 {

    private const val TITLE_TAG = "toolbar_title"

    @JvmStatic
    @JvmOverloads
    fun initToolbar(
        activity: AppCompatActivity,
        title: String,
        toolbar: Toolbar?,
        titleColor: Int = Color.parseColor("#333333"),
        titleSize: Int = 16
    ) {
        // A null toolbar leaves the screen unchanged.
        if (toolbar == null) return
        toolbar.title = ""
        // Reusing the tagged view means a second call updates the one title instead of stacking
        // another TextView.
        val titleView = toolbar.findViewWithTag<TextView>(TITLE_TAG) ?: TextView(activity).also {
            it.tag = TITLE_TAG
            toolbar.addView(it, Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        titleView.text = title
        titleView.setTextColor(titleColor)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize.toFloat())
        // An icon that is already set keeps its own look; only the default arrow takes the title
        // colour.
        if (toolbar.navigationIcon == null) {
            toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            toolbar.navigationIcon?.setTint(titleColor)
        }
    }
}
