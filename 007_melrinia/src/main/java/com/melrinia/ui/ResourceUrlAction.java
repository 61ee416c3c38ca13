/*
 * Looks up a named resource on a fixed class loader as a PrivilegedAction. setResourceName must be
 * called before run, which returns the URL, or null when the loader finds nothing.
 */
package com.melrinia.ui;

import java.net.URL;
import java.security.PrivilegedAction;

class ResourceUrlAction implements PrivilegedAction {
    private String resourceName;
    private final ClassLoader target;

    public ResourceUrlAction(ClassLoader target) {
        this.target = target;
    }// ResourceUrlAction

    public void setResourceName(String in) {
        resourceName = in;
    }// setResourceName

    public URL findResource() {
        return target.getResource(resourceName);
    }// findResource

    public Object run() {
        return findResource();
    }// run
}
