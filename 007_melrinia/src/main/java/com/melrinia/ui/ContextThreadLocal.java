/*
 * Gives each thread its own RequestContext, created on that thread's first get().
 */
package com.melrinia.ui;

final class ContextThreadLocal extends ThreadLocal {
    @Override
    protected RequestContext initialValue() {
        return new RequestContext();
    }
}
