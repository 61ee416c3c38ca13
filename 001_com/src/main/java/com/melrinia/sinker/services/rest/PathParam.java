package com.melrinia.sinker.services.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для параметра сервисной функции. Указывает, что значение параметра получаем из пути (url)
 */
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface PathParam {

    // The name of the placeholder in the @Path template, for example "bic" in "/{bic}".
    String value();
}
