/*
 * Annotates DAO interface methods with the kind of operation they perform. It also carries
 * optional sort order, case handling, ORM class and a not-found message. Runtime retention lets
 * these values be read by reflection.
 */
package com.melrinia.sinker.dao;

import com.melrinia.sinker.core.JeevesOrm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DaoMethod {

    /**
     * Codes for type(); the interfaces import them statically, so type = SELECT stores 0.
     */
    int SELECT = 0;
    int INSERT = 1;
    int DELETE = 2;
    int UPDATE = 3;
    int CREATE = 4;

    int type();

    /**
     * Признак игнорирования регистра. Влияет на запросы с matcher "=="
     *
     * @return признак
     */
    boolean caseInsensitive() default false;

    @SuppressWarnings("SameReturnValue")
    String sortBy() default "";

    @SuppressWarnings("SameReturnValue")
    String[] conformity() default {};

    /**
     * Defaults to JeevesOrm.class; the document list methods set PersistentDocument.class.
     */
    @SuppressWarnings("SameReturnValue")
    Class<?>[] orm() default JeevesOrm.class;

    @SuppressWarnings("SameReturnValue")
    String ormType() default "";

    /**
     * Set only on loadExist methods, whose contracts throw SinkerException when nothing is found.
     */
    @SuppressWarnings("SameReturnValue")
    String notFoundMessage() default "";
}
