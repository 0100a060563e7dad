package unnamed

/**
 * Singleton whose only behaviour of its own is a fixed toString result.
 */
object EmptyContext {
  override fun toString(): String {
    return "hx"
  }

}
