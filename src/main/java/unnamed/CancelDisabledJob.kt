/*
 * A JobSupport, created active, whose childCancelled always returns false.
 */
package unnamed

class CancelDisabledJob(parent: Job?) : JobSupport(true) {
    init { B(parent) }

    override fun t() = true
    override fun childCancelled(cause: Throwable) = false
    override fun v() = false
    override fun w() = true
}
