/*
 * Binds the inherited inquiry-voucher preparer to the VOUCH_LST field, which it returns from the
 * getDocListFldName hook as the name of the document list.
 */
package com.melrinia.ibank.print.document.content.bbin;

import com.melrinia.ibank.print.document.content.AbstractInquiryVoucherDocsUserContentPreparer;

public class BBinInquiryVoucherDocsUserContentPreparer extends AbstractInquiryVoucherDocsUserContentPreparer{

	@Override
	protected String getDocListFldName() {
		return "VOUCH_LST";
	}

}
