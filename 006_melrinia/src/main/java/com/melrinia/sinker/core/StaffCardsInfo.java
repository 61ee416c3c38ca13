/*
 * Maps the inherited content array of the staff_cards type to and from document content. When the
 * named form lacks a card number, it is filled in from the external id.
 */
package com.melrinia.sinker.core;

import com.melrinia.support.ContentUtils;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentContent;

public class StaffCardsInfo extends ClientRef {

	public DocumentContent toDocumentContent() {
		return ContentUtils.documentContentOf("staff_cards", content);
	}
	public DefaultContent toDefaultContentWithNames() {
		DefaultContent replicationContent = ContentUtils.documentContentOf("staff_cards", content).toDefaultContent();
		// When CARD_NUMBER is null or empty, it is taken from externalId parsed as a Long and
		// printed back. For example, "0042" becomes "42", and a non-numeric externalId throws
		// NumberFormatException.
		if(replicationContent.getValue("CARD_NUMBER") == null || "".equals(replicationContent.getValue("CARD_NUMBER")))
			replicationContent.set("CARD_NUMBER", (new Long(externalId)).toString());
		return replicationContent;
	}
	public void fromDefaultContntent(DefaultContent replicationContent) {
		content = ContentUtils.toContentArray("staff_cards", replicationContent);
	}	
	
	
}
