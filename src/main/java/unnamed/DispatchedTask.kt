/*
 * Task that resumes a continuation with its stored state. run installs the continuation's thread
 * context and then resumes in one of three ways. If a cancellable-mode job is inactive, it resumes
 * with the job's cancellation exception. Otherwise it resumes with the state's failure cause or
 * with its value. The context is restored and afterTask is called on every path.
 */
package unnamed

abstract class DispatchedTask<in T>:ContextTask(){
	@JvmField public var resumeMode:Int=0

	@Suppress("UNCHECKED_CAST")
	open fun <T> getSuccessfulResult(state: Any?): T =
		state as T

	abstract val delegate:Continuation<T>
	abstract fun takeState():Any?
	fun getCauseOrNull(state:Any?)=
		(state as? CompletedExceptionally)?.cause

	override fun run() {
		val taskContext=this.taskContext
		try{
			@Suppress("UNCHECKED_CAST")
			val delegate=delegate as DispatchedContinuation<T>
			val continuation=delegate.continuation
			val context=continuation.context
			val job=if(resumeMode.isCancellableMode) context[Job] else null
			val state=takeState()
			val countOrElement=updateThreadContext(context,delegate.countOrElement)
			try {
				if(job!=null&&!job.isActive){
					val cause=job.getCancellationException()
					continuation.resumeWith(Result.failure(cause))
				}else{
					val exception=getCauseOrNull(state)
					if(exception!=null){
						continuation.resumeWith(Result.failure(recoverStackTrace(exception,continuation)))
					}else{
						continuation.resumeWith(Result.success(getSuccessfulResult<T>(state)))
					}
				}
			}finally {
				restoreThreadContext(context,countOrElement)
			}
		}catch (e: Throwable){
			// Any throwable, including one thrown from resumeWith, is rethrown wrapped in
			// DispatchException.
			throw DispatchException("Unexpected exception running $this",e)
		}finally {
			taskContext.afterTask()
		}
	}
}
