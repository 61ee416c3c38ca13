/*
 * Sets the base class's labels to one string, taken from the bundle's serial entry.
 */
package com.melrinia.ui;

class SerialDialog extends SerialBase
{
    public SerialDialog()
    {
        setLabels(new String[] { Strings.bundle.getString("serial") });
    }
}
