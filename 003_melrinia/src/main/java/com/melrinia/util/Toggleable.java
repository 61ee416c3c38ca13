/*
 * Exposes three independent boolean states: enabled, visible and editable.
 */
package com.melrinia.util;

interface Toggleable {

    boolean isEnabled();
    boolean isVisible();
    boolean isEditable();
}
