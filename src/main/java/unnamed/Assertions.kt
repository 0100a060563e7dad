package unnamed

/**
 * Holds whether JVM assertions are enabled for this class.
 */
internal object Assertions {
    /**
     * Read once when the object is first used. Later changes to the assertion status are not seen.
     */
    val ENABLED = Assertions::class.java.desiredAssertionStatus()
}
