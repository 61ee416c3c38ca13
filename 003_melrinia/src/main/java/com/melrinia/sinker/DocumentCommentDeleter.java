/*
 * Deletes a document comment by running the parent's comment-saving flow with null in place of the
 * text. It supplies its own component name, action name and error message key.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseConnection;

class DocumentCommentDeleter extends DocumentCommentSaver {

	@Override
	protected void saveComment(DatabaseConnection db, Long recordID, String comment) throws SinkerException {
		super.saveComment(db,recordID,null);
	}

	@Override
	protected String getComponentName() {
		return "DelDocumentComment";
	}

	@Override
	protected String getActionName() {
		return "DELETE_COMMENT";
	}

	@Override
	protected String getErrorKey() {
		return "CanNotDeleteComment";
	}
}
