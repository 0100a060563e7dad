/*
 * Runtime-retained marker on functions whose calls the login-check aspect intercepts.
 */
package com.rc.common.aop

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class CheckLogin
