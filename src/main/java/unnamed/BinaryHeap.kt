package unnamed

/**
 * Binary heap. Ordering of the elements is determined by their `Comparable` implementation.
 */
class BinaryHeap<T> where T : HeapNode, T : Comparable<T> {
    /** Backing array of this heap. */
    private var items: Array<T?>? = null

    /** Number of elements in this heap. */
    @Volatile
    var size: Int = 0
        private set

    /**
     * Adds new element to this heap.
     * The peek element of this heap can be found in constant CPU time using [peek].
     */
    fun add(node: T) {
        // A node can belong to only one heap at a time. Adding one that is already held throws
        // IllegalStateException.
        check(node.heap == null)
        node.heap = this
        val items = ensureCapacity()
        items[size] = node
        // The index is taken before size grows, so the new node gets the first free slot, then
        // sifts up.
        node.index = size++
        siftUp(node.index) // sift up
    }

    /**
     * Returns the peek element of this heap, `null` if the heap is empty.
     * The elements of this heap are sorted according to their [Comparable] natural ordering.
     */
    fun peek(): T? = items?.get(0)

    /**
     * Returns true for an empty heap.
     * */
    val isEmpty get() = size == 0

    /**
     * Same as [peek] but synchronizes on this heap for access to properties that are not volatile.
     */
    @Synchronized
    fun peekLocked(): T? = peek()

    @Suppress("UNCHECKED_CAST")
    private fun ensureCapacity(): Array<T?> {
        val items = items
        if (items == null) {
            // Capacity starts at 4 and doubles whenever it is full: 4, 8, 16 and so on.
            val newItems = arrayOfNulls<HeapNode>(4) as Array<T?>
            this.items = newItems
            return newItems
        }
        if (size >= items.size) {
            val newItems = items.copyOf(size * 2)
            this.items = newItems
            return newItems
        }
        return items
    }

    /**
     * Removes the given node from this heap. Returns `true` if removed or `false` if the node was already removed.
     */
    @Synchronized
    fun remove(node: T): Boolean {
        if (node.heap == null) return false
        check(node.index >= 0)
        removeAt(node.index)
        return true
    }

    private fun removeAt(index: Int): T {
        check(size > 0)
        val items = items!!
        size--
        if (index < size) {
            // The last element fills the gap. It moves up if it is smaller than its new parent,
            // otherwise down.
            swap(index, size)
            val i = index
            val j = (i - 1) / 2
            if (i > 0) {
                if (items[i]!! < items[j]!!) {
                    swap(i, j)
                    siftUp(j)
                } else {
                    siftDown(i)
                }
            } else {
                siftDown(i)
            }
        }
        // After the swap, the node being removed sits in the last slot.
        val result = items[size]!!
        check(result.heap === this)
        result.heap = null
        // Clearing heap and index lets the node be added again and makes a second remove return
        // false.
        result.index = -1
        // Clearing the slot drops the reference and keeps peek returning null once the heap is
        // empty.
        items[size] = null
        return result
    }

    @Synchronized
    fun poll() : T? {
        return if (size > 0) removeAt(0) else null
    }

    private fun siftDown(i: Int) {
        var index = i
        while (true) {
            var j = 2 * index + 1
            if (j >= size) return
            val items = items!!
            // Compare against the smaller child so the parent stays no larger than either child.
            if (j + 1 < size && items[j + 1]!! < items[j]!!) j++
            if (items[index]!! <= items[j]!!) break
            swap(index, j)
            index = j
        }
    }

    private fun siftUp(i: Int) {
        var index = i
        while (index > 0) {
            val items = items!!
            val parent = (index - 1) / 2
            // Equal elements stop the sift, so ties are never swapped.
            if (items[parent]!! <= items[index]!!) break
            swap(index, parent)
            index = parent
        }
    }

    private fun swap(i: Int, j: Int) {
        val items = items!!
        val temp = items[j]!!
        val other = items[i]!!
        items[i] = temp
        items[j] = other
        // Both indices are updated so that remove can find each node through its own index.
        temp.index = i
        other.index = j
    }
}
