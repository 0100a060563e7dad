package unnamed

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

object FileUriUtils {

    /**
     * 获取文件的Uri
     *
     * @param context 上下文
     * *
     * @param file 文件
     * *
     * @return Uri
     */
    fun getUri(context: Context, file: File): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getProviderUri(context, file)
        } else Uri.fromFile(file)


    }

    /**
     * 在7.0以上得到Uri
     *
     * @param context context
     * *
     * @param file    文件
     * *
     * @return Uri
     */
    fun getProviderUri(context: Context, file: File): Uri {
        // The authority must match the provider declared in the manifest. Files outside its
        // configured paths throw IllegalArgumentException.
        return FileProvider.getUriForFile(context,
                "com.rc.ksb.fileProvider", file)
    }

}
