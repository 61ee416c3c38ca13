/*
 * Moves focus, on an action event, to the next editable text component in the traversal order of
 * the source's focus cycle root; it does nothing off the event dispatch thread or without a root.
 */
package com.melrinia.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.text.JTextComponent;

final class FocusNextFieldListener implements ActionListener
{
    public void actionPerformed(ActionEvent e)
    {
        if(!EventQueue.isDispatchThread())
            return;
        Component field = (Component)e.getSource();
        Container root = field.getFocusCycleRootAncestor();
        if(root == null)
            return;
        FocusTraversalPolicy policy = root.getFocusTraversalPolicy();
        Component firstField = field;
        // Stops on a null successor or on coming back round to the source.
        do
        {
            field = policy.getComponentAfter(root, field);
            if((field instanceof JTextComponent) && ((JTextComponent)field).isEditable())
            {
                field.requestFocusInWindow();
                return;
            }
        } while(field != null && field != firstField);
    }
}
