/*
 * Lets an object expose a checked flag that callers can set and read.
 */
package com.melrinia.ui;

public interface FormatAware {
    void setChecked(boolean value);
    boolean isChecked();
}
