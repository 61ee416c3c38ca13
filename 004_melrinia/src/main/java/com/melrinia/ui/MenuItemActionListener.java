package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Sets the navigator's year from the text of the chosen menu item.
 *
 */
class MenuItemActionListener implements ActionListener {
    //~ Instance fields --------------------------------------------------------

    final PageSelectorMouseListener owner;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new MenuItemActionListener object.
     *
     * @param  owner  listener owning the navigator.
     */
    MenuItemActionListener(PageSelectorMouseListener owner) {
        this.owner = owner;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public void actionPerformed(ActionEvent e) {
        // The menu item's text must be a plain integer year; any other text throws
        // NumberFormatException on the event thread.
        JMenuItem item = (JMenuItem) e.getSource();
        owner.navigator.setYear(Integer.parseInt(item.getText()));
    }
}
