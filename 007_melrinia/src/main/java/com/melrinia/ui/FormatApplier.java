/*
 * Installs a Format on a component when run, choosing by component type. A FlaggedTextArea gets a
 * FormattedInputFilter on its document, a DateField is left alone, a FormattedTextField gets
 * setFormat, and a JComboBox has the format set on its editor component.
 */
package com.melrinia.ui;

import java.text.Format;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.text.PlainDocument;

final class FormatApplier implements Runnable {
    
    final JComponent component;
    
    final Format format;
    
    FormatApplier(final JComponent component, final Format format) {
        this.component=component;
        this.format=format;
        }
    
    public void run() {
        if (component instanceof FlaggedTextArea) {
            // The filter's wrap flag is true only when the area both wraps lines and is flagged.
            FlaggedTextArea jta=(FlaggedTextArea)component;
            ((PlainDocument)jta.getDocument()).setDocumentFilter(
                    new FormattedInputFilter(0,
                    jta.getLineWrap() && jta.isFlagged(),
                    format));
            }
        else if (component instanceof DateField) {
            // date fields are left unchanged
            }
        else if (component instanceof FormattedTextField) {
            ((FormattedTextField)component).setFormat(format);
            }
        else if (component instanceof JComboBox) {
            ((FormattedTextField)((JComboBox)component).getEditor().getEditorComponent()).setFormat(format);
            }
        }
    }
