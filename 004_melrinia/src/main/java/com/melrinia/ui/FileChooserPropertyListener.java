/*
 * Keeps a FileChooserDialog's file tree and layout in step with its JFileChooser by reacting to
 * the chooser's property change events. The listener reads the dialog's chooser and fileList
 * fields directly, so both must be set before any event arrives. The property names tested are
 * distinct, so each event triggers at most one branch.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFileChooser;
import javax.swing.tree.TreeSelectionModel;

// свойства диалоговой панели
class FileChooserPropertyListener implements PropertyChangeListener {

  final FileChooserDialog dialog;

  FileChooserPropertyListener(FileChooserDialog aTarget) {
    dialog = aTarget;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    if (JFileChooser.DIALOG_TYPE_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
      dialog.refreshChooser(dialog.chooser);
    }
    // Multi-selection in the chooser maps to discontiguous selection in the file tree; otherwise
    // the tree allows only one path to be selected at a time.
    if (JFileChooser.MULTI_SELECTION_ENABLED_CHANGED_PROPERTY.equals(evt.
      getPropertyName())) {
      if (dialog.chooser.isMultiSelectionEnabled()) {
        dialog.fileList.getSelectionModel().setSelectionMode(TreeSelectionModel.
          DISCONTIGUOUS_TREE_SELECTION);
      }
      else {
        dialog.fileList.getSelectionModel().setSelectionMode(TreeSelectionModel.
          SINGLE_TREE_SELECTION);
      }
    }
    if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
      // сменился путь - надо отобразить все заново
      dialog.loadDirectory(dialog.chooser.getCurrentDirectory(), false, false);
    }
    if (JFileChooser.ACCESSORY_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
      Component oldValue = (Component) evt.getOldValue();
      Component newValue = (Component) evt.getNewValue();
      // The old accessory is removed before the new one is added to the north area, and then
      // revalidate and repaint lay the chooser out again.
      if (oldValue != null) {
        dialog.chooser.remove(oldValue);
      }
      if (newValue != null) {
        dialog.chooser.add("North", newValue);
      }
      dialog.chooser.revalidate();
      dialog.chooser.repaint();
    }
    if (JFileChooser.CONTROL_BUTTONS_ARE_SHOWN_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
      dialog.refreshChooser(dialog.chooser);
    }
    if ("showingCreateDirectory".equals(evt.getPropertyName())) {
      dialog.refreshChooser(dialog.chooser);
    }
  }
}
