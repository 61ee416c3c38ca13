/*
 * Sets up the shared comment processing for deletion with its own name, error key and action,
 * supplying no comment text.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.web.protocol.RequestParam;

class DelDocumentComment extends ProcessDocumentComment {
    DelDocumentComment() {
        super("DelDocumentComment", "CanNotDeleteComment", ActionType.DELETE_COMMENT);
    }

    @Override
    protected String getComment(RequestParam reqContent) {
        return null;
    }
}
