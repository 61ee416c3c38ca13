package com.melrinia.sinker.thesaurus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация, задающая "справочнику" его тип.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Ref {
    /**
     * Тип справочника.
     *
     * @return Тип справочника.
     */
    public String type();

    /**
     * Политика обновления данных справочника.
     *
     * @return Стратегия обновления данных справочника.
     */
    public RefUpdateScheme scheme();

    /**
     * Псевдоним, под которым тип справочника будет идти на сервер.
     *
     * @return Псевдоним справочника.
     */
    public String alias() default "";
}
