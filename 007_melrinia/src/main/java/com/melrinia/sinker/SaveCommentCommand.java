/*
 * Configures the shared status handler to save a document comment, taking the comment text from
 * request property C.
 */
package com.melrinia.sinker;

import com.melrinia.ui.DocumentOperationType;

import java.util.Properties;

class SaveCommentCommand extends AbstractDocumentStatusHandler {

    SaveCommentCommand() {
        super("SaveDocumentComment", "CanNotSaveComment", DocumentOperationType.SAVE_COMMENT);
    }

    @Override
    protected String extractComment(final Properties request) {
        return request.getProperty("C");
    }
}
