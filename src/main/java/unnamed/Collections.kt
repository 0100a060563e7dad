/*
 * List helpers: an array-backed arrayListOf, a lastIndex that is -1 for empty lists, and shrinking
 * small read-only lists.
 */
package unnamed

fun <T> arrayListOf(vararg elements: T): ArrayList<T> =
    if (elements.size == 0) ArrayList() else ArrayList(ArrayAsCollection(elements, true))

val <T> List<T>.lastIndex: Int
    get() = this.size - 1

fun <T> emptyList(): List<T> = EmptyList

fun <T> List<T>.optimizeReadOnlyList() : List<T> {
    return when (size) {
        0 -> emptyList()
        1 -> listOf(this[0])
        else -> this
    }
}
