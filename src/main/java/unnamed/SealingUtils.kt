/*
 * Shared marker and token singletons, plus a helper that wraps Closable values in ClosedWrapper
 * and passes other values, including null, through unchanged.
 */
package unnamed

object SealingUtils {

    @JvmField
    val sealedMarker = Symbol("SEALED")
    @JvmField
    val closedToken = BoolToken(false)
    @JvmField
    val notClosedToken = BoolToken(true)


    /**
     * Same result as wrapIfClosable.
     */
    @JvmStatic
    fun wrapValue(value: Any?): Any? = wrapIfClosable(value)

    @JvmStatic
    fun closedToken(): BoolToken = closedToken

    @JvmStatic
    fun notClosedToken(): BoolToken = notClosedToken

    @JvmStatic
    fun sealedMarker(): Symbol = sealedMarker

    @JvmStatic
    fun wrapIfClosable(v: Any?): Any? {
        return if (v is Closable) {
            ClosedWrapper(v)
        } else {
            v
        }
    }
}
