package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.web.protocol.RequestParam;

/**
 * Stores the comment sent in request property "C".
 */
public class SaveDocumentComment extends ProcessDocumentComment {
    public SaveDocumentComment() {
        super("SaveDocumentComment", "CanNotSaveComment", ActionType.SAVE_COMMENT);
    }

    @Override
    protected String getComment(RequestParam reqContent) {
        return reqContent.getProperty("C");
    }
}
