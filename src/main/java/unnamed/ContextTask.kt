/*
 * A Runnable with a delay and a TaskContext, whose blocking level it reports.
 */
package unnamed

abstract class ContextTask(var delay: Long, var taskContext: TaskContext) : Runnable {

    constructor() : this(0L, DefaultTaskContext.instance)

    fun getBlockingLevel(): BlockingLevel {
        return taskContext.getBlockingLevel()
    }
}
