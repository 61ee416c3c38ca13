/*
 * Metal tool bar UI whose canDock reports true for every component and point; createUI returns a
 * fresh instance per component.
 */
package com.melrinia.util;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalToolBarUI;

public class NonDockingToolBarUI extends MetalToolBarUI {
    public static ComponentUI createUI(JComponent c) {
        return new NonDockingToolBarUI();
    }
    
    @Override
    public boolean canDock(Component c, Point p) {
        return true;
    }
}
