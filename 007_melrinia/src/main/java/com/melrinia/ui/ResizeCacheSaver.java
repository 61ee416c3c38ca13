/*
 * On each resize of the watched component, stores its size as width;height under its name plus
 * _CACHE_SIZE and saves settings at once; a null name yields the key null_CACHE_SIZE.
 */
package com.melrinia.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

final class ResizeCacheSaver extends ComponentAdapter {
    final JComponent component;

    ResizeCacheSaver(JComponent c) {
            component = c;
    }

    @Override
    public void componentResized(ComponentEvent e) {
            AppContext2.getInstance().saveSetting(component.getName() + "_CACHE_SIZE",
                            component.getWidth() + ";" + component.getHeight());
            AppContext2.getInstance().saveSettings();
    }

    
}
