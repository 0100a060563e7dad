/*
 * Holds a LockFreeLinkedListNode, shown by toString as Removed[node].
 */
package unnamed

class RemovedRef(@JvmField val ref: LockFreeLinkedListNode) {
    override fun toString(): String = "Removed[$ref]"
}
