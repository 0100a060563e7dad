package unnamed

/**
 * Returns new [Pair] instance.
 */
public infix fun <A, B> A.to(that: B): Pair<A, B> = Pair(this, that)
