/*
 * Fills two output values for a card reissue order: a masked card number and the commission payer
 * as text.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.ibank.export.ExportTextUtils;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;

import java.util.Map;

public class SalaryRecreateCardOrderContentPreparer implements IUserDataContentPreparer {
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
		// An empty or missing number leaves CARD_NUMBER out of the output.
		if (StringUtils.isNotEmpty(cardNumber)) {
			String maskedCard = ExportTextUtils.maskCardNumber(cardNumber, cardMaskOffset, cardMaskFirst, cardMaskLast);
			userDataContent.put("CARD_NUMBER", maskedCard);
		}
		String commissionType = content.getValueByName("COMISSION_TYPE");
		// 1 gives Сотрудник and any other non-empty code gives Работодатель; an empty code leaves
		// COMISSION_TYPE unset.
		if (StringUtils.isNotEmpty(commissionType)) {
			userDataContent.put("COMISSION_TYPE", "1".equals(commissionType) ? "Сотрудник" : "Работодатель");
		}
	}
}
