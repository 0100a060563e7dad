/*
 * Intercepts calls to functions marked with the login annotation. It runs them only when the user
 * is logged in, and otherwise opens the login route instead.
 */
package com.rc.common.aop

import android.util.Log
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.annotation.Pointcut
import com.alibaba.android.arouter.launcher.ARouter
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.reflect.MethodSignature
import unnamed.UserManager2

@Aspect
class CheckLoginAspect {

    @Pointcut("call(* *(..)) && (within(@com.rc.common.aop.CheckLogin *) || @annotation(com.rc.common.aop.CheckLogin))")
    fun checkLogin(){}

    @Around("checkLogin()")
    fun aroundJoinPoint(joinPoint: ProceedingJoinPoint){
        Log.d("checkLogin","checkLogin")
        val signature  = joinPoint.signature as MethodSignature
        val method = signature.method
        // Calls matched only through the enclosing type, not annotated themselves, return here
        // without ever running.
        if (!method.isAnnotationPresent(CheckLogin::class.java)){
            return
        }

        if (UserManager2.isLoggedIn()){
            joinPoint.proceed()
        }else{
            // When logged out, the original call is dropped, not deferred until after login.
            ARouter.getInstance().build("/app/login").navigation()
        }
    }

}
