/*
 * Base class for coroutine context elements that stores the key passed to its constructor and
 * sends every context operation to Element's own default implementations.
 */
package unnamed

import unnamed.CoroutineContext.Element
import unnamed.CoroutineContext.Key

abstract class AbstractContextElement public constructor(key: Key<*>) : Element {
  override val key: Key<*>

  override fun <R> fold(initial: R, operation: (R, Element) -> R): R {
    return super<Element>.fold(initial, operation)
  }

  override fun <E : Element> get(key: Key<E>): E? {
    return super<Element>.get(key)
  }

  override fun minusKey(key: Key<*>): CoroutineContext {
    return super<Element>.minusKey(key)
  }

  override fun plus(context: CoroutineContext): CoroutineContext {
    return super<Element>.plus(context)
  }

  init {
    this.key = key
  }

}
