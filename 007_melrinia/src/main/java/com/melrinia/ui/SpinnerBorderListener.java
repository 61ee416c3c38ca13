/*
 * Keeps a spinner that uses CustomSpinnerUI in step with property changes from two kinds of
 * sources. On the spinner itself, an editor change swaps editors in the UI and moves the shared
 * focus listeners from the old text field to the new one, while an enabled change refreshes the
 * enabled state. On an editor component inside a JPanel inside a JSpinner, a border change makes
 * the UI update that editor's border. Events from spinners with other UIs are ignored.
 */
package com.melrinia.ui;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.plaf.SpinnerUI;
import javax.swing.plaf.UIResource;

/**
 * Листенер, отрабатывающий событие переключения редакторов.
 */
class SpinnerBorderListener implements PropertyChangeListener {

   public void propertyChange(PropertyChangeEvent e) {
      String propName = e.getPropertyName();

      if (e.getSource() instanceof JSpinner) {
         JSpinner sp = (JSpinner) e.getSource();
         SpinnerUI spinnerUI = sp.getUI();
         if (spinnerUI instanceof CustomSpinnerUI) {
            CustomSpinnerUI ui = (CustomSpinnerUI) spinnerUI;
            if ("editor".equals(propName)) {
               JComponent displ = (JComponent) e.getOldValue();
               JComponent disp = (JComponent) e.getNewValue();
               // The enabled state is refreshed after the swap, once the new editor is in place.
               ui.swapEditor(displ, disp);
               ui.updateEnabledState();
               // Removing the static listeners from the old text field stops it from still firing
               // them after it leaves the spinner.
               if (displ instanceof JSpinner.DefaultEditor) {
                  JTextField txt = ((JSpinner.DefaultEditor) displ).getTextField();
                  if (txt != null) {
                     txt.removeFocusListener(CustomSpinnerUI.editorFocusListener);
                     txt.removeFocusListener(CustomSpinnerUI.textFocusListener);
                  }
               }
               if (disp instanceof JSpinner.DefaultEditor) {
                  JTextField txt = ((JSpinner.DefaultEditor) disp).getTextField();
                  if (txt != null) {
                     Font f = txt.getFont();
                     // Only a font still coming from the look and feel, a UIResource, is replaced
                     // by the spinner's font; a font the application set is kept.
                     if (f instanceof UIResource) {
                        txt.setFont(sp.getFont());
                     }
                     txt.addFocusListener(CustomSpinnerUI.editorFocusListener);
                     txt.addFocusListener(CustomSpinnerUI.textFocusListener);
                  }
               }
            } else if ("enabled".equals(propName)) {
               ui.updateEnabledState();
            }
         }
      } else if (e.getSource() instanceof JComponent) {
         JComponent editor = (JComponent) e.getSource();
         if (editor.getParent() instanceof JPanel && (editor.getParent().getParent() instanceof JSpinner) && "border".equals(propName)) {
            JSpinner spinner = (JSpinner) editor.getParent().getParent();
            SpinnerUI spinnerUI = spinner.getUI();
            if (spinnerUI instanceof CustomSpinnerUI) {
               CustomSpinnerUI ui = (CustomSpinnerUI) spinnerUI;
               ui.updateEditorBorder(editor);
            }
         }
      }
   }
}
