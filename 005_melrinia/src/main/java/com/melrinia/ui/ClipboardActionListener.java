/*
 * Handles a clipboard menu item for one text component. Mode 0 copies the selection, and any other
 * mode pastes and then fires a "paste" property change.
 */
package com.melrinia.ui;

import com.melrinia.util.ClipboardPopup;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.text.JTextComponent;

    /**
     * Слушатель нажатий на кнопки меню
     */
    class ClipboardActionListener implements ActionListener {

        // что делать: копировать или вставлять
        private int mode;
        
        // где
        private JTextComponent component;

        final ClipboardPopup owner;

        ClipboardActionListener (ClipboardPopup _owner, JTextComponent _component, int _mode) {
            owner = _owner;
            this.component = _component;
            this.mode = _mode;
        }

        public void actionPerformed(ActionEvent e) {
            if (mode == 0) {
                component.copy();
            } else {
                component.paste();
                // The old value false and the new value true always differ, so the event is always
                // delivered. Listeners on the component can use it to react to pasted text.
                component.firePropertyChange("paste",false,true);
            }
        }

    }
