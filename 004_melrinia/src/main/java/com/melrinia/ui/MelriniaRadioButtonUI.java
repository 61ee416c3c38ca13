/*
 * Paints a radio button only when the swing manager reports the component's own identity hash for
 * it. Otherwise the button is shrunk to zero size and nothing is drawn.
 */
package com.melrinia.ui;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalRadioButtonUI;

public class MelriniaRadioButtonUI extends MetalRadioButtonUI {
    public static ComponentUI createUI (JComponent comp) {
        // Each component gets a fresh UI instance.
        return new MelriniaRadioButtonUI ();
    }

    public void paint  (Graphics g, JComponent comp) {
        if (AppLookAndFeel.getSwingManager().identityHashOfPanel (comp) != System.identityHashCode (comp)) {
            // collapse components the manager does not know by identity hash
            comp.setSize (0, 0);
            return;
        }

        super.paint (g, comp);
    }
}
