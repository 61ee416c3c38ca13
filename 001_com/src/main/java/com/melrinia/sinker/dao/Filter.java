/*
 * Binds a DAO parameter to a query condition. The condition is a field name, a full expression
 * with {n} placeholders, or an index used beside a @ClientQuery parameter.
 */
package com.melrinia.sinker.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Filter {

    /**
     * Default for index(); the ByQuery methods use 0 upward instead.
     */
    int INDEX_IGNORE_VALUE = -1;
    // операции строковых выражений соответствуют операциям выражений
    String OP_EQUALS = "==";
    String OP_NE = "!=";
    String OP_GEQ = ">=";
    String OP_LESS = "<";
    String OP_LEQ = "<=";
    String OP_MATCH = "match";
    String OP_IN = "IN";
    String OP_HAS = "has";

    String value() default "";

    /**
     * The default equals OP_EQUALS.
     */
    String operation() default "==";

    int index() default INDEX_IGNORE_VALUE;

    boolean optional() default false;
}
