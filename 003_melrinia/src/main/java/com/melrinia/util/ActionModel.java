/*
 * Wraps a Swing action around a state string, which becomes its action command and the property
 * name it reacts to. The setters store the icon, name, short description and ID in the action's
 * own key-value table. As a PropertyChangeListener it enables itself when that property's new
 * value is "enable" and disables itself on any other value.
 */
package com.melrinia.util;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public  class ActionModel extends AbstractAction implements PropertyChangeListener {
        public ActionModel(ComponentEventBinder layout, String state) {
            this.layout = layout;
            eventName = state;
            // ActionEvents fired by buttons or menu items built from this action carry the state
            // string as their command.
            putValue(AbstractAction.ACTION_COMMAND_KEY, state);
        }

        public void setSmallIcon(Icon icon) {
            putValue(AbstractAction.SMALL_ICON, icon);
        }

        public void setName(String name) {
            putValue(AbstractAction.NAME, name);
        }

        public void setShortDescription(String status) {
            putValue(AbstractAction.SHORT_DESCRIPTION, status);
        }

        public void setId(String menuItemId) {
            putValue("ID", menuItemId);
        }

        public String getId(String state) {
            return (String) getValue("ID");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // intentionally empty
        }

        /** Enables or disables this action when the property named after it changes. */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // With a null state the action ignores every property change, so it is never toggled
            // this way.
            if (eventName != null && eventName.equals(evt.getPropertyName())) {
                // Any new value other than the exact string "enable", null included, disables the
                // action.
                setEnabled("enable".equals(evt.getNewValue()));
            }
        }

        private ComponentEventBinder layout;
        private String eventName;
    }
