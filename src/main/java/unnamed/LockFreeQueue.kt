/*
 * A queue built from a chain of QueueSegment objects. The current segment lives in a volatile
 * field that is swapped with compare-and-set. Each operation retries on the current segment and
 * moves to cur.next() when the segment reports it cannot go on.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class LockFreeQueue<E : Any> constructor(singleConsumer: Boolean) {
    companion object {
        @JvmField
        val curUpdater = AtomicReferenceFieldUpdater.newUpdater(LockFreeQueue::class.java, Any::class.java, "_cur\$internal")
    }

    @JvmField
    @Volatile
    var `_cur$internal`: Any = QueueSegment<E>(8, singleConsumer)

    /**
     * Counts only the current segment.
     */
    @Suppress("UNCHECKED_CAST")
    val size: Int get() = (`_cur$internal` as QueueSegment<E>).size()

    @Suppress("UNCHECKED_CAST")
    fun addLast(element: E): Boolean {
        while (true) {
            val cur = `_cur$internal` as QueueSegment<E>
            // 0 means added and 2 means rejected; on 1 the code advances to the next segment and
            // retries.
            when (cur.addLast(element)) {
                0 -> return true
                1 -> curUpdater.compareAndSet(this, cur, cur.next())
                2 -> return false
            }

        }
    }

    @Suppress("UNCHECKED_CAST")
    fun removeFirstOrNull(): E? {
        while (true) {
            val cur = `_cur$internal` as QueueSegment<E>
            var result: Any?
            while (true) {
                val state = cur.`_state$internal`
                result = null
                // frozen segment: switch to the next one
                if ((state and 0x1000000000000000L) != 0L) {
                    result = QueueSegment.REMOVE_FROZEN
                    break
                }
                // state packs head in the low 30 bits and tail in the next 30 bits
                val head = ((state and 0x3fffffffL) shr 0).toInt()
                val tail = ((state and 0xfffffffc0000000L) shr 30).toInt()
                if ((QueueSegment.mask(cur) and tail) == (QueueSegment.mask(cur) and head)) {
                    break
                }
                val element = QueueSegment.array(cur).get(QueueSegment.mask(cur) and head)
                // In multi-consumer mode an empty slot makes the loop re-read the state; in
                // single-consumer mode null is returned.
                if (element == null) {
                    if (!QueueSegment.isSingleConsumer(cur)) {
                        continue
                    }
                } else if (element !is QueueSegment.Placeholder) {
                    // Wraps within 30 bits: head 0x3fffffff gives newHead 0.
                    val newHead = (head + 1) and 0x3fffffff
                    if (!QueueSegment.stateUpdater.compareAndSet(cur, state, QueueSegment.Companion.updateHead(state, newHead))) {
                        if (!QueueSegment.isSingleConsumer(cur)) {
                            continue
                        }
                        // For a single consumer a lost compare-and-set goes through removeSlowPath
                        // until it returns null, and the element is still returned.
                        var seg: QueueSegment<E> = cur
                        while (true) {
                            seg = QueueSegment.removeSlowPath(seg, head, newHead) ?: break
                        }
                    } else {
                        // The slot is cleared only after the head has moved.
                        QueueSegment.array(cur).set(QueueSegment.mask(cur) and head, null)
                    }
                    result = element
                }
                break
            }
            // A frozen segment makes the loop advance cur and retry.
            if (result !== QueueSegment.REMOVE_FROZEN) return result as E?
            curUpdater.compareAndSet(this, cur, cur.next())
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun close() {
        while (true) {
            val cur = `_cur$internal` as QueueSegment<E>
            // Repeats on successive segments until one accepts close.
            if (cur.close()) return
            curUpdater.compareAndSet(this, cur, cur.next())
        }
    }
}
