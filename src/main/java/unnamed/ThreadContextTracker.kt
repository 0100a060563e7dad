package unnamed

/**
 * Contract for event recording, runnable wrapping, thread attachment, lifecycle callbacks and a
 * nanosecond time reading.
 */
interface ThreadContextTracker {
  fun recordEvent(eventId: Any?, timeMonotonicMillis: Long)

  fun wrapRunnable(runnable: Runnable): Runnable

  fun onBegin()

  fun onEnd()

  fun attachThread(thread: Thread)

  fun onIdle()

  fun onCancel()

  val timeNanos: Long
    get
}
