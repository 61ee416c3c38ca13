/*
 * Swing check-box menu item with a white background and no border that carries a string value,
 * which toString also returns.
 */
package com.melrinia.ui;

import java.awt.Color;

import javax.swing.JCheckBoxMenuItem;

class CheckableOption extends JCheckBoxMenuItem
{
    private String value;

    public CheckableOption()
    {
        setBackground(new Color(255, 255, 255));
        setBorder(null);
    }

    public void setValue(String s) {
        value = s;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
