package com.melrinia.ui;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * The ticker look and feel's UI of sliders.
 */
public class MelriniaSliderUI extends javax.swing.plaf.metal.MetalSliderUI {

    public static ComponentUI createUI(JComponent c) {
        return new MelriniaSliderUI();
    }
}
