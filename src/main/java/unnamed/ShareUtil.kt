package unnamed

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri

/**
 * Shares a file through ACTION_SEND, to a given app component and/or through the system chooser.
 */
class ShareUtil private constructor(private val builder: Builder) {

    fun share() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = builder.type
        // A stream is attached only when a Uri was set, and the receiver gets read permission on
        // it; without a Uri the intent carries no content.
        builder.uri?.let {
            intent.putExtra(Intent.EXTRA_STREAM, it)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        builder.target?.let { intent.component = it }
        builder.activity.startActivity(if (builder.chooser) Intent.createChooser(intent, null) else intent)
    }

    class Builder(val activity: Activity) {
        internal var type: String = "*/*"
        internal var chooser: Boolean = true
        internal var target: ComponentName? = null
        internal var uri: Uri? = null

        fun setContentType(contentType: String): Builder = apply { type = contentType }

        fun setUseChooser(useChooser: Boolean): Builder = apply { chooser = useChooser }

        fun setComponent(packageName: String, className: String): Builder =
            apply { target = ComponentName(packageName, className) }

        fun setShareFileUri(shareFileUri: Uri?): Builder = apply { uri = shareFileUri }

        fun build(): ShareUtil = ShareUtil(this)
    }
}
