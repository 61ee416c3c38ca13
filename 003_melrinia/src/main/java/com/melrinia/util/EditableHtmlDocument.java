/*
 * HTMLDocument subclass with two editing operations that run under the document write lock and
 * report their changes as document events carrying undo information. replaceAttributes swaps an
 * element's attributes in place and fires a change event. removeElements detaches a run of child
 * elements together with their text and fires a remove event. Each operation builds a
 * DefaultDocumentEvent, adds the edits that undo needs, ends the event and then notifies
 * listeners.
 */
package com.melrinia.util;

import java.util.Enumeration;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;
import javax.swing.undo.UndoableEdit;

public class EditableHtmlDocument
extends HTMLDocument {
    public EditableHtmlDocument(AbstractDocument.Content content, StyleSheet styleSheet) {
        super(content, styleSheet);
    }

    public EditableHtmlDocument(StyleSheet styleSheet) {
        super(styleSheet);
    }

    public EditableHtmlDocument() {
    }

    public void replaceAttributes(Element element, AttributeSet attributeSet, HTML.Tag tag) {
        // A null element or attribute set does nothing; no lock is taken and no event fires.
        if (element == null || attributeSet == null) {
            return;
        }
        try {
            this.writeLock();
            int start = element.getStartOffset();
            AbstractDocument.DefaultDocumentEvent defaultDocumentEvent = new AbstractDocument.DefaultDocumentEvent(start, element.getEndOffset() - start, DocumentEvent.EventType.CHANGE);
            AttributeSet attributeCopy = attributeSet.copyAttributes();
            // The edit captures the element's current attributes when it is created, so it must
            // exist before the changes below.
            defaultDocumentEvent.addEdit(new DefaultStyledDocument.AttributeUndoableEdit(element, attributeCopy, false));
            MutableAttributeSet mutableAttributeSet = (MutableAttributeSet)element.getAttributes();
            Enumeration enumeration = mutableAttributeSet.getAttributeNames();
            // drop every attribute except the one whose value is the given tag
            while (enumeration.hasMoreElements()) {
                Object name = enumeration.nextElement();
                Object object = mutableAttributeSet.getAttribute(name);
                // The tag must be non-null whenever the element has a non-null attribute.
                if (object == null || object.toString().equalsIgnoreCase(tag.toString())) continue;
                mutableAttributeSet.removeAttribute(name);
            }
            mutableAttributeSet.addAttributes(attributeSet);
            defaultDocumentEvent.end();
            this.fireChangedUpdate(defaultDocumentEvent);
            this.fireUndoableEditUpdate(new UndoableEditEvent(this, defaultDocumentEvent));
        }
        finally {
            this.writeUnlock();
        }
    }

    public void removeElements(Element element, int index, int count) throws BadLocationException {
        this.writeLock();
        // The span runs from the start of the first removed child to the end of the last one; for
        // index 2 and count 3, children 2, 3 and 4 go, and count must be at least 1.
        int start = element.getElement(index).getStartOffset();
        int end = element.getElement(index + count - 1).getEndOffset();
        try {
            Element[] removed = new Element[count];
            Element[] added = new Element[0];
            for (int i = 0; i < count; ++i) {
                removed[i] = element.getElement(i + index);
            }
            AbstractDocument.DefaultDocumentEvent defaultDocumentEvent = new AbstractDocument.DefaultDocumentEvent(start, end - start, DocumentEvent.EventType.REMOVE);
            ((AbstractDocument.BranchElement)element).replace(index, removed.length, added);
            // Records the structural change so undo can reattach the removed children; the cast
            // just before it requires a BranchElement.
            defaultDocumentEvent.addEdit(new AbstractDocument.ElementEdit(element, index, removed, added));
            // Removes the matching text; when the content returns null, no undo edit is added and
            // no undoable-edit event fires.
            UndoableEdit undoableEdit = this.getContent().remove(start, end - start);
            if (undoableEdit != null) {
                defaultDocumentEvent.addEdit(undoableEdit);
            }
            // Called while the event is still open, before it is ended and before listeners are
            // notified.
            this.postRemoveUpdate(defaultDocumentEvent);
            defaultDocumentEvent.end();
            this.fireRemoveUpdate(defaultDocumentEvent);
            if (undoableEdit != null) {
                this.fireUndoableEditUpdate(new UndoableEditEvent(this, defaultDocumentEvent));
            }
        }
        finally {
            this.writeUnlock();
        }
    }
}
