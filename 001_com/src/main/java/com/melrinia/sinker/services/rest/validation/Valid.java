/*
 * Marks a parameter or field whose object, or each element of a collection, has its own annotated
 * fields validated by ValidValidator.
 */
package com.melrinia.sinker.services.rest.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Valid {
}
