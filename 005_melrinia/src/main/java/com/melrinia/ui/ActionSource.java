/*
 * Contract for components that register and remove ActionListener objects to receive action
 * events.
 */
package com.melrinia.ui;

import java.awt.event.ActionListener;

/**
 * Источник {@link java.awt.event.ActionEvent}
 */
public interface ActionSource {

    public void addActionListener(ActionListener listener);
    public void removeActionListener(ActionListener listener);
    
}
