package com.melrinia.ui;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Stores a panel's size as "width;height" under its name + "_CACHE_SIZE" each time it is resized;
 * ScreenBuilder reads the value back when it builds the panel.
 */
final class ComponentSizeSaver extends ComponentAdapter {
    final Component component;

    ComponentSizeSaver(Component component) {
        this.component = component;
    }

    @Override
    public void componentResized(ComponentEvent event) {
        AppContext2.getInstance().saveSetting(component.getName() + "_CACHE_SIZE",
                component.getWidth() + ";" + component.getHeight());
    }
}
