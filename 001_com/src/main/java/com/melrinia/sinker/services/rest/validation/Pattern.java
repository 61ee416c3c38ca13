/*
 * Marks a parameter or field whose string value must fully match regexp; on a mismatch
 * PatternValidator throws an exception carrying message.
 */
package com.melrinia.sinker.services.rest.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Pattern {

    String regexp();

    String message();
}
