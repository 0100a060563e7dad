/*
 * A NullPointerException subtype with no message, open for subclassing.
 */
package unnamed

open class NullValueException : NullPointerException()
