/*
 * Two-value enum that labels work as non-blocking or probably blocking.
 */
package unnamed

enum class BlockingLevel {
    NON_BLOCKING,

    PROBABLY_BLOCKING
}
