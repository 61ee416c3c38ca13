/*
 * Converts the coded fields of a salary card opening document into output text. It fills resident
 * and gender labels, the commission payer and a list of ticked notification options. It also adds
 * SNILS with separators, the identity document description and a mail address when a mail country
 * is given.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.ui.AddressFormatter;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.MigrationDocType;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SalaryOpenCardContentPreparer implements IUserDataContentPreparer {

	private static final String snilsFormat = "{0}-{1}-{2} {3}";
	
	@Override
	public void prepare(PersistentDocument document, Map userDataContent) {
		DocumentContent content = RecordConverter.buildRecord(document.getType(), document.getContent());
		// Resident and gender always get a label; anything other than 1, including a missing
		// value, gives Нерезидент and Мужской.
		String isResidentString = "1".equals(content.getValueByName("IS_RESIDENT")) ? "Резидент" : "Нерезидент";
		userDataContent.put("IS_RESIDENT", isResidentString);
		String genderString = "1".equals(content.getValueByName("GENDER")) ? "Женский" : "Мужской";
		userDataContent.put("GENDER", genderString);
		// обработка типа комиссии
		String commissionType = content.getValueByName("COMISSION_TYPE");
		if (StringUtils.isNotEmpty(commissionType)) {
			// 1 means Сотрудник and any other non-empty code means Работодатель; an empty code
			// writes nothing.
			userDataContent.put("COMISSION_TYPE", "1".equals(commissionType) ? "Сотрудник" : "Работодатель");
		}
		// собираем отмеченные галки
		List<String> additionals = new ArrayList<String>();
		if ("1".equals(content.getValueByName("MOBILE_INFO")))
			additionals.add("Просим направлять уведомления на указанный мобильный телефон");
		if ("1".equals(content.getValueByName("EMAIL_INFO")))
			additionals.add("Просим направлять уведомления на указанный e-mail");
		if ("1".equals(content.getValueByName("WEB_INFO")))
			additionals.add("Просим создать учетную запись Internet-банкинга");
		// Options are joined by line breaks in the fixed order above; ADDITIONAL is written even
		// when no box is ticked.
		userDataContent.put("ADDITIONAL", StringUtils.join(additionals, "\n"));
		// вытаскиваем номер СНИЛС
		String snils = content.getValueByName("SNILS");
		if (StringUtils.isNotEmpty(snils)) {
			// The value needs at least nine characters or substring throws; for example,
			// 12345678901 becomes 123-456-789 01.
			snils = MessageFormat.format(snilsFormat, snils.substring(0, 3), snils.substring(3, 6), snils.substring(6, 9), snils.substring(9));
			userDataContent.put("SNILS", snils);
		}
		// вытаскиваем удостоверении личности
		String documentTypeCode = content.getValueByName("VOUCHER_DOC_TYPE");
		if (StringUtils.isNotEmpty(documentTypeCode)) {
			// The code is resolved to a MigrationDocType, and its description is shown rather than
			// the code.
			MigrationDocType docType = MigrationDocType.fromCode(documentTypeCode);
			userDataContent.put("VOUCHER_TYPE_VALUE", docType.getDescription());
		}
		String countryKey = "ADDRESS_INFO_MAIL_COUNTRY";
		// The mail address is formatted only when a mail country is present.
		if (StringUtils.isNotEmpty(content.getValueByName(countryKey))) {
			userDataContent.put("ADDRESS_INFO_MAIL_OTHER", AddressFormatter.format("ADDRESS_INFO_MAIL_", content));
		}
	}
}
