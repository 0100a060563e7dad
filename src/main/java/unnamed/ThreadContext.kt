/*
 * Saves and restores per-thread state for the thread context elements of a coroutine context by
 * folding over that context. The token returned by updateThreadContext must be passed back, with
 * the same context, to restoreThreadContext. The token is a zero marker when the context has no
 * such elements, the single element's own old state when it has one, and an ObjectStack of states
 * when it has several.
 */
package unnamed

import unnamed.CoroutineContext.Element

/**
 * Returned as the old state when the context has no thread context elements, so the later restore
 * returns at once.
 */
internal val zeroElement: Symbol = Symbol("ZERO")

// A single thread context element is returned as itself, several are counted
private val countAccumulator: (Any?, Element) -> Any? =
    { countAll: Any?, element: Element ->
      when (element is ThreadContextElement<*>) {
        true -> {
          // Example: the first element sees 0 and yields itself, the second sees a non-Int,
          // defaults to 1 and yields 2, and a third yields 3.
          val inCount = countAll as? Int ?: 1
          if (inCount == 0) element else inCount + 1
        }
        false -> countAll
      }
    }

// Finds the first thread context element of a context
private val elementFinder: (ThreadContextElement<*>?, Element) -> ThreadContextElement<*>? =
    { found: ThreadContextElement<*>?, element: Element ->
      found ?: element as? ThreadContextElement<*>
    }

/**
 * Pushes each element's returned old state in fold order, and stateRestorer later pops one state
 * per element in that same fold order.
 */
private val stateUpdater: (ObjectStack, Element) -> ObjectStack =
    { result: ObjectStack, element: Element ->
      if (element is ThreadContextElement<*>) {
        result.push(element.updateThreadContext(result.context))
      }
      result
    }

private val stateRestorer: (ObjectStack, Element) -> ObjectStack =
    { result: ObjectStack, element: Element ->
      if (element is ThreadContextElement<*>) {
        (element as ThreadContextElement<Any?>).restoreThreadContext(result.context, result.pop())
      }
      result
    }

internal fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
  if (oldState === zeroElement) {
    return
  }
  when (oldState) {
    is ObjectStack -> {
      oldState.reset()
      context.fold(oldState, stateRestorer)
    }
    else -> {
      // In the single-element case the token is that element's own state, so the first thread
      // context element is found again to restore it.
      val element = context.fold(null, elementFinder) as ThreadContextElement<Any?>
      element.restoreThreadContext(context, oldState)
    }
  }
}

internal fun initialThreadContext(context: CoroutineContext): Any {
  // The result is never null because the fold starts from 0.
  return context.fold(0, countAccumulator)!!
}

internal fun updateThreadContext(context: CoroutineContext, oldState: Any?): Any? {
  var state = oldState
  // A null old state means the element count is worked out here first.
  if (state == null) {
    state = initialThreadContext(context)
  }
  return when {
    state === 0 -> zeroElement
    state is Int -> context.fold(ObjectStack(context, state), stateUpdater)
    else -> (state as ThreadContextElement<Any?>).updateThreadContext(context)
  }
}
