/*
 * Adds display values for an employee data change: resident text, formatted registration, actual
 * and mail addresses, a masked card number and the identity document description.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.ibank.export.ExportTextUtils;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.ui.AddressFormatter;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.MigrationDocType;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;

import java.util.Map;

public class SalaryEmployeesDataChangePreparer implements IUserDataContentPreparer {

	@Override
	public void prepare(PersistentDocument document, Map userDataContent) {
		DocumentContent content = RecordConverter.buildRecord(document.getType(), document.getContent());
		// Written only when the field is set; 1 gives Резидент and any other non-empty value gives
		// Нерезидент.
		String isResident = content.getValueByName("NEW_IS_RESIDENT");
		if (StringUtils.isNotEmpty(isResident)) {
			userDataContent.put("NEW_IS_RESIDENT", "1".equals(isResident) ? "Резидент" : "Нерезидент");
		}
		// NEW_REG_ADDRESS and NEW_FACT_ADDRESS are always written, each formatted from the fields
		// that carry its prefix.
		for (String s : new String[] { "NEW_REG_", "NEW_FACT_" })
			userDataContent.put(s + "ADDRESS", AddressFormatter.format(s, content));
		String countryKey = "ADDRESS_INFO_MAIL_COUNTRY";
		// The mail address is formatted only when a mail country is filled in.
		if (StringUtils.isNotEmpty(content.getValueByName(countryKey))) {
			userDataContent.put("ADDRESS_INFO_MAIL_OTHER", AddressFormatter.format("ADDRESS_INFO_MAIL_", content));
		}
		userDataContent.put("CARD_NUMBER", ExportTextUtils.maskCardNumber(content.getValueByName("CARD_NUMBER"), 0, 4, 5));
		String documentTypeCode = content.getValueByName("VOUCHER_DOC_TYPE");
		if (StringUtils.isNotEmpty(documentTypeCode)) {
			// The code is resolved to a MigrationDocType, and its description is shown instead of
			// the raw code.
			MigrationDocType docType = MigrationDocType.fromCode(documentTypeCode);
			userDataContent.put("VOUCHER_TYPE_VALUE", docType.getDescription());
		}
	}
}
