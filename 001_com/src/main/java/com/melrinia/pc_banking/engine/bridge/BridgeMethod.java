package com.melrinia.pc_banking.engine.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method of a bridge that the page may call: on the JavaFX thread when platformThread is set,
 * else on the bridge's pool; with forceToJson the result goes to the page as JSON text.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BridgeMethod {
    boolean platformThread() default false;

    boolean forceToJson() default false;
}
