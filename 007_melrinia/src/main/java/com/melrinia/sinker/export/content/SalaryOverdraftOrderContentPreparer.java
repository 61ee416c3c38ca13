/*
 * Replaces a non-empty card number in the output with its masked form, using the three constants
 * below.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.ibank.export.ExportTextUtils;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;

import java.util.Map;

public class SalaryOverdraftOrderContentPreparer implements IUserDataContentPreparer {
	/**
	 * These three values are passed unchanged as the last three arguments of
	 * ExportTextUtils.maskCardNumber.
	 */
	private static final Integer cardMaskOffset = 0;
	private static final Integer cardMaskFirst = 4;
	private static final Integer cardMaskLast = 5;
	
	@Override
	public void prepare(PersistentDocument document, Map userDataContent) {
		DocumentContent content = RecordConverter.buildRecord(document.getType(), document.getContent());
		String cardNumber = content.getValueByName("CARD_NUMBER");
		// An empty or missing number leaves CARD_NUMBER out of the output instead of masking it.
		if (StringUtils.isNotEmpty(cardNumber)) {
			String maskedCard = ExportTextUtils.maskCardNumber(cardNumber, cardMaskOffset, cardMaskFirst, cardMaskLast);
			userDataContent.put("CARD_NUMBER", maskedCard);
		}
	}
}
