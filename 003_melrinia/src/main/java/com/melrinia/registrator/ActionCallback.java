/*
 * Single no-argument callback for an action that returns nothing.
 */
package com.melrinia.registrator;

public interface ActionCallback {

    void execute();

}
