package com.melrinia.registrator.primitives;

import javax.swing.JOptionPane;

/**
 * USB key variant that skips user confirmation.
 */
public class RemUSBKey extends USBKey
{

    public void saveValue() 
    {
        super.saveValue();
    }

    // Always answers "yes" without showing a dialog
    protected int showConfirmDialog(final String message, final String title)
    {
        return JOptionPane.YES_OPTION;
    }
}
