/*
 * Marks the DAO parameter that holds a query string, kept at runtime for reflection.
 */
package com.melrinia.sinker.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ClientQuery {

    boolean translate() default false;
}
