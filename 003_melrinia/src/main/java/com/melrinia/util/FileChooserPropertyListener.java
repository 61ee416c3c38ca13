/*
 * Keeps the directory chooser UI in step with its JFileChooser by reacting to property changes. It
 * reads the owner's fileChooser and list fields and calls back into the owner's updateButtons and
 * updateDirectory. Each property name is tested in its own if, so an event runs only the branch
 * that matches its name.
 */
package com.melrinia.util;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFileChooser;
import javax.swing.tree.TreeSelectionModel;

class FileChooserPropertyListener implements PropertyChangeListener {

    final DirectoryChooserUI owner;

    FileChooserPropertyListener(DirectoryChooserUI owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {

        if (JFileChooser.APPROVE_BUTTON_TEXT_CHANGED_PROPERTY.
                equals(e.getPropertyName())) {
            owner.updateButtons(owner.fileChooser);
        }
        if (JFileChooser.MULTI_SELECTION_ENABLED_CHANGED_PROPERTY.
                equals(e.getPropertyName())) {
            // Multi-selection maps to discontiguous tree selection on the owner's list, and
            // otherwise only one path can be selected at a time.
            if (owner.fileChooser.isMultiSelectionEnabled()) {
                owner.list.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
            } else {
                owner.list.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            }
        }
        if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.
                equals(e.getPropertyName())) {
            owner.updateDirectory(owner.fileChooser.getCurrentDirectory(), false, false);
        }
        if (JFileChooser.ACCESSORY_CHANGED_PROPERTY.
                equals(e.getPropertyName())) {
            // The old accessory is removed before the new one is added at North. Either value may
            // be null, so both adding and clearing an accessory work, and revalidate and repaint
            // then refresh the layout.
            Component old = (Component) e.getOldValue();
            Component newVal = (Component) e.getNewValue();
            if (old != null) {
                owner.fileChooser.remove(old);
            }
            if (newVal != null) {
                owner.fileChooser.add("North", newVal);
            }
            owner.fileChooser.revalidate();
            owner.fileChooser.repaint();
        }
        if (JFileChooser.CONTROL_BUTTONS_ARE_SHOWN_CHANGED_PROPERTY.
                equals(e.getPropertyName())) {
            owner.updateButtons(owner.fileChooser);
        }
        // Matched by a literal name rather than a JFileChooser constant, and, like the
        // approve-text and control-button changes, it only refreshes the buttons.
        if ("showingCreateDirectory".equals(e.getPropertyName())) {
            owner.updateButtons(owner.fileChooser);
        }
    }
}
