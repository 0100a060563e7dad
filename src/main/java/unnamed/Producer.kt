package unnamed

/**
 * No-argument callable that may return null. It is invoked as producer().
 */
interface Producer {
    operator fun invoke(): Any?
}
