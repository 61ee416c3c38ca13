/*
 * Keeps a table's selection in step with a text field. Every insert, remove or attribute change in
 * the watched document leads to one private method. That method rereads the whole text and parses
 * it for one named field. It then asks a row finder for a row holding that value and selects the
 * row if one is found. The owner table and field name are fixed at construction, and the finder is
 * built over the same table.
 */
package com.melrinia.swing.table;

import java.util.Hashtable;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

// ---------------------------------------------------------------------------- 
/** This class implements the DocumentListener to select the table row
 * matching the typed field value.
 */
class DocumentValueListener implements DocumentListener {

    /**
     * Key under which the parsed value goes into the lookup map; it is also passed to the record
     * model to get the title used for parsing.
     */
    private String fieldName;
    private RowFinder validator;
    final DocumentTable table;

    // -------------------------------------------------------- 
    /** Constructs a {@code DocumentValueListener}
     *
     */
    public DocumentValueListener(DocumentTable owner, String fieldName) {
        super();
        this.table = owner;
        this.fieldName = fieldName;
        // The finder searches the same table whose rows this listener selects.
        validator = new RowFinder(owner);
    }

    // -------------------------------------------------------- 
    /** Invoked when component's text changes (reacts with inserting)
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        applyDocumentChange(e);
    }

    // ---------------------------------------------------------- 
    /** Invoked when component's text changes (reacts with removing)
     */
    @Override
    public void removeUpdate(DocumentEvent e) {
        applyDocumentChange(e);
    }

    // ---------------------------------------------------------- 
    /** For plain text changing
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
        applyDocumentChange(e);
    }

    // ---------------------------------------------------------- 
    /** Applies the change
     */
    private void applyDocumentChange(DocumentEvent e) {

        try {

            Document doc = e.getDocument();
            // The full text is read on each event rather than the changed fragment, so the lookup
            // always sees the current complete value; a BadLocationException is caught below and
            // leaves the selection unchanged.
            String value = doc.getText(0, doc.getLength());
            Hashtable v = new Hashtable();
            // The raw text is parsed according to the title the record model reports for this
            // field.
            Object key = ValueFormatter.parseValue(value,
                                                   table.getRecordModel().
                                                   getTitle(fieldName));

            v.put(fieldName, key);

            // A single-entry map keyed by field name is the search criterion; a result of -1 means
            // no match, and then the current selection is left as it is.
            int row = validator.findRow(v, true);

            if (row != -1)
                table.selectRow(row);

        } catch (BadLocationException exc) {}
    }

}
