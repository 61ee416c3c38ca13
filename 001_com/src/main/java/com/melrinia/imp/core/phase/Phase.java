package com.melrinia.imp.core.phase;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для помеченных методов. Задаёт фазу обработки контента и стратегию её подключения.
 */
@Target(ElementType.METHOD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Phase {
    /**
     * Phase given as the default attribute; both this and phase() default to NOTHING_PHASE, so a
     * reader must check both to find which one was set.
     */
    PrepareContentPhase value() default PrepareContentPhase.NOTHING_PHASE;

    /**
     * Фаза обработки контента.
     */
    PrepareContentPhase phase() default PrepareContentPhase.NOTHING_PHASE;

    /**
     * When not stated, the phase runs after the standard one.
     */
    PrepareContentPhaseStrategy strategy() default PrepareContentPhaseStrategy.AFTER_STRATEGY;
}
