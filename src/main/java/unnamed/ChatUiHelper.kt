package unnamed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.rc.ksb.ui.im.widget.RecordButton

/**
 * The chat input bar: text or hold-to-talk mode, the keyboard, and a bottom panel holding either
 * the emoji page or the "+" page. The send button shows only while there is text.
 */
class ChatUiHelper private constructor(private val activity: Activity) {

    private lateinit var contentLayout: LinearLayout
    private lateinit var sendButton: Button
    private lateinit var editText: EditText
    private lateinit var bottomLayout: ViewGroup
    private lateinit var emotionLayout: LinearLayout
    private lateinit var addLayout: LinearLayout
    private lateinit var addButton: ImageView
    private lateinit var audioButton: RecordButton

    private val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    /** The message list area above the input bar. */
    fun bindContentLayout(layout: LinearLayout): ChatUiHelper = apply { contentLayout = layout }

    fun bindSendButton(button: Button): ChatUiHelper = apply {
        sendButton = button
        button.visibility = View.GONE
    }

    fun bindEditText(edit: EditText): ChatUiHelper = apply {
        editText = edit
        edit.requestFocus()
        edit.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && bottomLayout.isShown) hideBottomLayout(true)
            false
        }
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val hasText = !s.isNullOrEmpty()
                sendButton.visibility = if (hasText) View.VISIBLE else View.GONE
                if (::addButton.isInitialized) addButton.visibility = if (hasText) View.GONE else View.VISIBLE
            }
        })
    }

    fun bindBottomLayout(layout: ViewGroup): ChatUiHelper = apply { bottomLayout = layout }

    /**
     * The window resizes for the keyboard, which starts hidden, and so does the bottom panel.
     */
    fun initHelper(): ChatUiHelper = apply {
        activity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
        hideSoftInput()
        bottomLayout.visibility = View.GONE
    }

    fun bindEmotionLayout(layout: LinearLayout): ChatUiHelper = apply { emotionLayout = layout }

    fun bindAddLayout(layout: LinearLayout): ChatUiHelper = apply { addLayout = layout }

    /** "+" opens (or closes) the bottom panel on its "+" page. */
    fun bindAddButton(button: ImageView): ChatUiHelper = apply {
        addButton = button
        button.setOnClickListener { togglePanel(addLayout, emotionLayout) }
    }

    /** The emoji button opens (or closes) the bottom panel on its emoji page. */
    fun bindEmotionButton(button: ImageView): ChatUiHelper = apply {
        button.setOnClickListener { togglePanel(emotionLayout, addLayout) }
    }

    fun bindAudioButton(button: RecordButton): ChatUiHelper = apply {
        audioButton = button
        button.visibility = View.GONE
    }

    /**
     * The microphone icon switches between typing and hold-to-talk. Hold-to-talk asks for the
     * microphone and storage (request 2000, answered in ChatActivity) while either is not granted.
     */
    fun bindAudioIcon(icon: ImageView): ChatUiHelper = apply {
        icon.setOnClickListener {
            if (audioButton.isShown) {
                audioButton.visibility = View.GONE
                editText.visibility = View.VISIBLE
                showSoftInput()
            } else {
                hideBottomLayout(false)
                hideSoftInput()
                editText.visibility = View.GONE
                audioButton.visibility = View.VISIBLE
                val permissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (permissions.any { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }) {
                    ActivityCompat.requestPermissions(activity, permissions, 2000)
                }
            }
        }
    }

    /**
     * Closes the bottom panel, then brings the keyboard up when showSoftInput is true.
     */
    fun hideBottomLayout(showSoftInput: Boolean) {
        if (::bottomLayout.isInitialized) bottomLayout.visibility = View.GONE
        if (showSoftInput) showSoftInput()
    }

    fun hideSoftInput() {
        inputManager.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }

    private fun showSoftInput() {
        editText.requestFocus()
        inputManager.showSoftInput(editText, 0)
    }

    private fun togglePanel(page: View, other: View) {
        if (bottomLayout.isShown && page.isShown) {
            hideBottomLayout(true)
            return
        }
        hideSoftInput()
        audioButton.visibility = View.GONE
        editText.visibility = View.VISIBLE
        other.visibility = View.GONE
        page.visibility = View.VISIBLE
        bottomLayout.visibility = View.VISIBLE
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity): ChatUiHelper = ChatUiHelper(activity)
    }
}
