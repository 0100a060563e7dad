package unnamed

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Runs a task's doInBackground on a worker thread and hands its result to onSuccess on the main
 * thread.
 */
object AsyncTaskRunner {

    private val executor = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())

    abstract class Task<T> {
        abstract fun doInBackground(): T
        abstract fun onSuccess(result: T)
    }

    @JvmStatic
    fun <T> execute(task: Task<T>) {
        executor.execute {
            val result = task.doInBackground()
            mainHandler.post { task.onSuccess(result) }
        }
    }
}
