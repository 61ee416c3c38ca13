package com.melrinia.harver.comps;

import java.awt.Component;

import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.text.JTextComponent;

class CustomDialog$CustomDialogFocusTraversalPolicy
  extends LayoutFocusTraversalPolicy
{
  // read-only text components are skipped during focus traversal
  @Override
  protected boolean accept(Component aComponent)
  {
    // The base check comes first. Editability can only exclude a component, never add one.
    boolean result = super.accept(aComponent);
    if ((result) && ((aComponent instanceof JTextComponent))) {
      result = ((JTextComponent)aComponent).isEditable();
    }
    return result;
  }
}
