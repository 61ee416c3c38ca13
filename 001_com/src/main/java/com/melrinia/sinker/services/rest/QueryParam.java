package com.melrinia.sinker.services.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для параметра сервисной функции. Указывает, что значение параметра получаем из пути (url)
 * после вопросительного знака
 */
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface QueryParam {

    // The name of the query-string parameter after the "?".
    String value();

    //Тип значений параметра-списка
    Class<?> listParamValueType() default Void.class;
}
