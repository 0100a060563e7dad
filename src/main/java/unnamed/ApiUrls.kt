package unnamed

/**
 * The one base-URL setting of the app: scheme, host and port, no trailing slash and no path.
 * Callers append "/path". Read from the system property ksb.baseUrl.
 */
object ApiUrls {

    @JvmStatic
    fun getBaseUrl(): String = System.getProperty("ksb.baseUrl", "http://127.0.0.1:18080")
}
