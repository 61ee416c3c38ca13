/*
 * A Metal radio button UI whose static createUI gives each component its own new instance.
 */
package com.melrinia.util;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalRadioButtonUI;

public class MetalRadioButtonUi extends MetalRadioButtonUI {
    public static ComponentUI createUI(JComponent c) {
        return new MetalRadioButtonUi();
    }

}
