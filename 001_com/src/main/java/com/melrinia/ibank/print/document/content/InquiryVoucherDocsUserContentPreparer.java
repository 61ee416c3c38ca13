/*
 * Names "LIST" as the document list field for the inherited voucher preparer.
 */
package com.melrinia.ibank.print.document.content;

public class InquiryVoucherDocsUserContentPreparer extends AbstractInquiryVoucherDocsUserContentPreparer {

	@Override
	protected String getDocListFldName() {
		return "LIST";
	}
}
