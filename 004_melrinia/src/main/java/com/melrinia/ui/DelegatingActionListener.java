/*
 * Action listener that closes the dialog passed to its constructor each time it receives an action
 * event.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DelegatingActionListener implements ActionListener
{
    final ClosableDialog target;

    DelegatingActionListener(ClosableDialog target)
    {
        this.target = target;
    }

    public void actionPerformed(ActionEvent e)
    {
        target.close();
    }
}
