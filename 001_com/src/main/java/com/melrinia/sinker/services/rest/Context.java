package com.melrinia.sinker.services.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для параметра сервисной функции. Указывает, что параметр требуется заполнить из контекста в рантайме
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Context {

    /**
     * An empty value means the parameter is filled by its declared class type instead of by a
     * named context object.
     */
    String USE_CLASS_TYPE = "";                 //По умолчанию
    /**
     * Selects the IJeevesDao instance from the context.
     */
    String IBANK_DAO = "ibank_dao";             //Класс типа IJeevesDao
    String CLIENT_DAO = "client_dao";

    String value() default USE_CLASS_TYPE;
}
