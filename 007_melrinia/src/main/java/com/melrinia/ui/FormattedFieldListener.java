/*
 * Mirrors a changed document value into a formatted field as text and refreshes the owning dialog;
 * events whose source is that field itself are ignored, so the field never rewrites itself.
 */
package com.melrinia.ui;

import javax.swing.JFormattedTextField;

class FormattedFieldListener implements ResultListener
{
  final JFormattedTextField field;
  final DialogController owner;

  FormattedFieldListener(final DialogController owner,final JFormattedTextField field)
  {
    this.owner = owner;
    this.field = field;
  }

  public void onResult(final DocumentEvent2 event)
  {
    if(event.getSource()==field) return;
    // type 2: the value of the document has changed
    if (event.getType() == 2)
    {
      if (event.getSource() == field)
      {
      }
      else
      {
        field.setText(String.valueOf(event.getValue()));
        owner.refresh();
      }
    }
  }
}
