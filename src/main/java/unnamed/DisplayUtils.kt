package unnamed

import android.content.Context

object DisplayUtils {

    /**
     * 将dp值转换为px值，保证尺寸大小不变
     *@param context 上下文对象
     * @param dpValue dp值
     * */
    fun dpToPx(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10dp at density
        // 2.75 gives 27.5, then 28 px.
        return (dpValue * scale + 0.5f).toInt()
    }


    /**
     * 获取屏幕高度（以像素为单位）
     * @param context 上下文对象
     */
    fun getScreenHeight(context: Context): Int {
        // Reads the current display metrics on each call. No value is cached here.
        val dm = context.resources.displayMetrics
        return dm.heightPixels
    }

    /**
     * 获取屏幕宽度（以像素为单位）
     * @param context 上下文对象
     */
    fun getScreenWidth(context: Context): Int {
        val dm = context.resources.displayMetrics
        return dm.widthPixels
    }
}
