package com.melrinia.sinker.core;

/**
 * abstract root class for Jeeves ORM stuff
 */
public abstract class JeevesOrm {
    /**
     * Being transient, it is skipped by Java serialization.
     */
    public transient Long oid;

    public JeevesOrm() {
    }
}
