/*
 * Runtime-retained marker for methods that carries one long value, which defaults to 1500.
 */
package com.rc.common.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SingleClick {

    long value() default 1500;
}
