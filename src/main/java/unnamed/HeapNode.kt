package unnamed

/**
 * Heap node.
 */
interface HeapNode {
    /**
     * Set to the owning heap while the node is held. The index is its slot, and -1 after removal.
     */
    var heap: BinaryHeap<*>?
    var index: Int
}
