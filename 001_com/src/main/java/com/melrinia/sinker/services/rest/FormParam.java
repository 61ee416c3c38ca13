package com.melrinia.sinker.services.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для параметра сервисной функции. Указывает, что значение параметра получаем из данных пришедшей формы
 */
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface FormParam {

    // The name of the form field whose value fills this parameter or field.
    String value();
}
