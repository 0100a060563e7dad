/*
 * Fixed-capacity array with a top index. Both push and pop advance top, and reset rewinds top
 * without clearing the slots.
 */
package unnamed

class ObjectStack(val context: CoroutineContext, capacity: Int) {
    var top = 0
        private set
    var items: Array<Any?> = arrayOfNulls<Any>(capacity)
        private set

    fun push(value: Any?) {
        items[top++] = value
    }

    fun reset() {
        top = 0
    }

    fun pop(): Any? = items[top++]
}
