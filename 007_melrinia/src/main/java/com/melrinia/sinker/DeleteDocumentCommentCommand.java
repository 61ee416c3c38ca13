/*
 * Deletes a document comment through the shared status handler, passing its message keys and
 * operation type and supplying no comment text from the request.
 */
package com.melrinia.sinker;

import com.melrinia.ui.DocumentOperationType;

import java.util.Properties;

class DeleteDocumentCommentCommand extends AbstractDocumentStatusHandler {
	DeleteDocumentCommentCommand() {
		super("DelDocumentComment", "CanNotDeleteComment", DocumentOperationType.DELETE_COMMENT); 
	}	
		
	@Override
	protected String extractComment(Properties prm) {
		return null;
	}
}
