/*
 * Lets callers register and unregister AWT action listeners on an implementing object.
 */
package com.melrinia.util;

import java.awt.event.ActionListener;

public interface ActionSource {

    void addActionListener( ActionListener listener );
    void removeActionListener( ActionListener listener );
}
