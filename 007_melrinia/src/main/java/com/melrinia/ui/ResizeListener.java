package com.melrinia.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Saves a document editor's size for its page each time the window is resized.
 */
final class ResizeListener extends ComponentAdapter {
    final DocumentEditor editor;

    ResizeListener(DocumentEditor editor) {
        this.editor = editor;
    }

    @Override
    public void componentResized(ComponentEvent event) {
        editor.saveSize();
    }
}
