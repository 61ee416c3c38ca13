/*
 * Drives row search from a text field. Each insert, remove or attribute change reparses the
 * field's whole text with the table's formatter for the key's column. The table's current row then
 * moves to the first matching row.
 */
package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

import java.util.Hashtable;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class TextFieldListener implements DocumentListener
  {
    final BufferedTable owner;
    private String key;
    private ItemSearcher searcher;

    public TextFieldListener(BufferedTable owner, String key)
    {
      this.owner=owner;
      this.key=key;
      searcher = new ItemSearcher(owner);
    }

    public void insertUpdate(DocumentEvent e)
    {
      update(e);
    }

    public void removeUpdate(DocumentEvent e)
    {
      update(e);
    }

    public void changedUpdate(DocumentEvent e)
    {
      update(e);
    }

    private void update(DocumentEvent e)
    {
      try
      {
        Document doc = e.getDocument();
        // The whole text is reread on every event, so the search uses the field's current content
        // rather than the single edit.
        String tmp = doc.getText(0, doc.getLength());
        Hashtable key_val = new Hashtable();
        String column_name = owner.getItemModel().getHeaderTitleFor(key);
        Object value = owner.getFormatter().parseValue(tmp, column_name);
        key_val.put(key, value);
        int pos = searcher.findFirstMatch(key_val, true);
        // -1 means nothing matched, and the current row stays where it was.
        if(pos!=-1) {
            owner.setCurrent(pos);
        }
      }
      catch(BadLocationException ex)
      {
      }
    }

  }
