/*
 * Metal check box UI whose createUI returns a separate new instance for every component.
 */
package com.melrinia.util;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalCheckBoxUI;

public class CheckBoxUI extends MetalCheckBoxUI {    
       
    public static ComponentUI createUI(JComponent b) {
        return new CheckBoxUI();
    }    
}
