package unnamed

/**
 * Both bounds are inclusive: with start 3 and end 5, 5 is contained; start 6 with end 5 is empty.
 */
interface ClosedRange<T : Comparable<T>> {
    /**
     *
     *返回区间的起始(最小)值。
     */
    val start: T

    /**
     *
     *返回区间的结束(最大)值。
     */
    val endInclusive: T

    /**
     * 检查指定的 [value] 是否属于这个范围。
     */
    operator fun contains(value: T): Boolean = value >= start && value <= endInclusive

    /**
     *
     *检查范围是否为空。
     *
     *
     * 范围是空的 [start] > [endInclusive].
     */
    fun isEmpty(): Boolean = start > endInclusive
}
