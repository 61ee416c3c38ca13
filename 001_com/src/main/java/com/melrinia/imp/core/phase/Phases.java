package com.melrinia.imp.core.phase;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для помеченных типов. Перечисляет фазы обработки контента.
 */
@Target({ElementType.TYPE})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Phases {
   // Phases of content processing listed for the annotated type; the array may be empty.
   PrepareContentPhase[] value();
}
