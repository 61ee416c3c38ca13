package com.melrinia.imp.core.ioc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для внедрения сервиса в зависимость
 *
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Inject {
	/**
	 * Пустая строка означает использование наименования типа для разрешения зависимости
	 * 
	 * @return уникальный идент сервиса
	 */
	String value() default "";
}
