package com.melrinia.ui;

/**
 * A piece of work done by execute(), which returns its result (or null).
 */
public abstract class AbstractTask {

    public abstract Object execute();
}
