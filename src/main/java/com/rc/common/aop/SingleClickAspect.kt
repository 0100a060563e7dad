/*
 * Around advice that drops repeated calls of SingleClick methods. Only the latest accepted call is
 * remembered, as target identity, method and time, so a call to another method or object starts a
 * new window.
 */
package com.rc.common.aop

import android.os.SystemClock
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.reflect.MethodSignature

@Aspect
class SingleClickAspect {

    private var lastClick: Pair<Int, Any>? = null
    private var lastTime = 0L

    /**
     * A second call of the same SingleClick method on the same object within value() ms is dropped.
     */
    @Around("execution(@com.rc.common.aop.SingleClick * *(..))")
    fun aroundJoinPoint(joinPoint: ProceedingJoinPoint): Any? {
        val method = (joinPoint.signature as MethodSignature).method
        val click = System.identityHashCode(joinPoint.target) to method
        val now = SystemClock.elapsedRealtime()
        // Dropped calls leave lastTime alone: with value 500, calls at 0, 400 and 600 ms run, are
        // dropped, and run.
        if (click == lastClick && now - lastTime < method.getAnnotation(SingleClick::class.java).value) {
            return null
        }
        lastClick = click
        lastTime = now
        return joinPoint.proceed()
    }
}
