package unnamed

/**
 * Whether this resume mode is the cancellable one (1).
 */
val Int.isCancellableMode get() = this == 1
