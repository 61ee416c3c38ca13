/*
 * Resolves CARD_TYPE_ID from the document's CARD_TYPE and CARD_CURRENCY pair through
 * "salary_card_types". If either field is empty, the document is left untouched. A currency that
 * is not an ISO code is first converted through the "currency" reference and written back, so the
 * lookup and any error message use the converted value. A pair with no match adds an error record
 * to the shared result.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ImportUtils;

import java.text.MessageFormat;

@Bean
public class SalaryEmployeeJoiningContentPrepareHandler {

	@Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
	public void prepareContent(
			@Inject ImportDocument document,
			@Inject ImportResult result,
			@Inject IReferenceSource source) {

		String cardType = document.get("CARD_TYPE");
		String cardCurrency = document.get("CARD_CURRENCY");

		if (ImportUtils.isEmpty(cardType) || ImportUtils.isEmpty(cardCurrency))
			return;

		if (!ImportUtils.isIsoCode(cardCurrency)) {
			cardCurrency = source.getReferenceTopicField(
					"currency", "CODE_CURRENCY", cardCurrency, "currency");
			document.put("CARD_CURRENCY", cardCurrency);
		}
		String id = getCardTypeId(cardType, cardCurrency, source);

		if (id == null) {
			String error = MessageFormat.format(
					"Карты {0} с валютой {1} не могут использоваться в зарплатном проекте",
					cardType, cardCurrency);
			result.addRecord(new ImportResult(null, ImportResultState.ERROR, error));
		}
		// This write happens even when id is null, after the error has been recorded.
		document.put("CARD_TYPE_ID", id);
	}

	private String getCardTypeId(String cardType, String cardCurrency, IReferenceSource source) {
		InfFilter filter = new InfFilter("CARD_TYPE", cardType).set("CURRENCY", cardCurrency);
		return source.getReferenceTopicField("salary_card_types", filter, "id");
	}
}
