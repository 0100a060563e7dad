package unnamed

/**
 * The app's logging facade. Messages go to the adapter set at start-up (App.onCreate); before that
 * nothing is written.
 */
object Logger {

    @Volatile
    private var adapter: LogAdapter? = null

    @JvmStatic
    fun setLogger(adapter: LogAdapter) {
        this.adapter = adapter
    }

    @JvmStatic
    fun log(msg: Any?) {
        adapter?.log(if (msg is Array<*>) msg.contentDeepToString() else msg.toString())
    }
}
