/*
 * Runtime-visible description for a service class or method; ServiceLogger takes its log prefix
 * from message and fills the params and result MessageFormat templates.
 */
package com.melrinia.sinker.services.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация описания сервисной функции
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ServiceMessage {

    String message();

    String params() default "";

    String result() default "";
}
