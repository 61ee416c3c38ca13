/*
 * Sets three boolean flags in the content map marking whether the purchase transfer is inner,
 * inter or SWIFT. The kind comes from PURCHASE_TYPE via CreditType.fromCode when set, otherwise it
 * is inferred from which account field is filled; a missing general agreement flag is defaulted to
 * false.
 */
package com.melrinia.sinker.export.content.absolutbank;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.IUserDataContentPreparer;
import com.melrinia.ui.CreditType;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;

import java.util.Map;

public class AbsolutCurrencyConvertPreparer implements IUserDataContentPreparer {
	private static final String swiftPurchaseKey = "IS_SWIFT_PURCHASE_TYPE";
	private static final String innerPurchaseKey = "IS_INNER_PURCHASE_TYPE";
	private static final String interPurchaseKey = "IS_INTER_PURCHASE_TYPE";
	
	@Override
	public void prepare(PersistentDocument doc, Map content) {
		DocumentContent documentData = RecordConverter.buildRecord(doc.getType(), doc.getContent() );
		String type = (String) documentData.get("PURCHASE_TYPE");
		CreditType creditType;
		if( StringUtils.isEmpty( type ) ){
			// тип не задан явно - определяем по заполненному счету
			if (StringUtils.isNotEmpty(documentData.get("INSIDE_PURCHASE_ACCOUNT"))) {
				creditType = CreditType.INNER;
			} else if (StringUtils.isNotEmpty(documentData.get("RUS_OUTSIDE_PURCHASE_ACCOUNT"))) {
				creditType = CreditType.INTER;
			} else {
				creditType = CreditType.SWIFT;
			}
		} else {
			creditType = CreditType.fromCode(type);
		}
		// At most one flag is true; if fromCode yields a value outside these three, all three are
		// false.
		content.put( innerPurchaseKey, CreditType.INNER == creditType );
		content.put( interPurchaseKey, CreditType.INTER == creditType );
		content.put( swiftPurchaseKey, CreditType.SWIFT == creditType );
		// Only an empty record value writes false; otherwise the content entry is left as it was.
		if( StringUtils.isEmpty( documentData.get("GENERAL_AGREEMENT_FLAG") ) ){
			content.put( "GENERAL_AGREEMENT_FLAG", false );
		}
	}

}
