package com.melrinia.ui;

import java.awt.Component;
import java.awt.Container;
import java.util.Map;

/**
 * Sets the values of a map on the components under a parent: each key is a component's name, and
 * the value is set as GuiHelper.setComponentValue sets it. The map is then handed to the sink, if
 * one is given.
 */
final class MapApplier {
    private final Component parent;
    private final Map values;
    private final ResponseSink sink;

    MapApplier(Component parent, Map values, ResponseSink sink) {
        this.parent = parent;
        this.values = values;
        this.sink = sink;
    }

    void apply() {
        applyTo(parent);
        if (sink != null) sink.push(values);
    }

    private void applyTo(Component c) {
        String name = c.getName();
        if (name != null && values.containsKey(name)) {
            GuiHelper.setComponentValue(c, values.get(name), true);
        }
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++) applyTo(children[i]);
        }
    }
}
