/*
 * Focus traversal policy that keeps every rejection of the layout-based policy and also rejects
 * text components that are read-only. All other components are judged by the parent policy alone.
 */
package com.melrinia.support;

import java.awt.Component;

import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.text.JTextComponent;

// skips text components that are not editable
class EditableFocusTraversalPolicy extends LayoutFocusTraversalPolicy
{
  protected boolean accept( Component aComponent)
  { boolean accepted = super.accept( aComponent);
    if( accepted)
    { if( aComponent instanceof JTextComponent)
      { accepted = (( JTextComponent) aComponent).isEditable();
      }
    }
    return accepted;
  }
}
