package com.melrinia.imp.core.phase;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для помеченных полей или методов. Задаёт тип полей.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Fields {
    /**
     * Тип полей.
     */
    FieldsType value();
}
