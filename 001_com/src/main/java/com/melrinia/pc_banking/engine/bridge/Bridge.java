package com.melrinia.pc_banking.engine.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an object that BridgeCreator may hand to the page; its calls run on a pool of
 * threadsCount threads.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Bridge {
    int threadsCount() default 1;
}
