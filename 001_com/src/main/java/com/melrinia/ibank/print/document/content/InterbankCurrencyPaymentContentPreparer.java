/*
 * Builds four multi-line text blocks for the payment form: client, intermediary bank, recipient
 * bank and recipient. They go into CLN_STR, INTERMED_STR, RCPT_BANK_STR and RCPT_STR. Each block
 * follows the same order: name and account lines, an optional BIC line from createBicStr, an
 * optional country line, then address and city. nullToEmpty works as a condition: it returns its
 * second argument only when the first is non-null, so a missing field drops out together with its
 * label.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

/**
 * Генератор контента для pdf-формы с полными реквизитами платежа
 */
public class InterbankCurrencyPaymentContentPreparer implements IBankDataContentPreparer {

	/** {@inheritDoc} */
	public boolean isNeededToPrepare(IExportService printService, InfExportDocument document) {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void prepareContent(IExportService printService, InfExportDocument document,
			Map<String, Object> contentParameters) {

		StringBuilder clnBldr = new StringBuilder("Acc. N ").append(document.getValueByName("CLN_ACCOUNT"))
				.append("\n").append(document.getValueByName("CLN_NAME"));

		String clnInn = (String) document.get("CLN_INN");
		// The INN is appended to the name line only when present, and the line break is added
		// either way.
		clnBldr.append(nullToEmpty(clnInn, ", INN " + clnInn)).append("\n");
		clnBldr.append(createBicStr(document, "CLN_BIC", "CLN_BIC_TYPE"));

		String clnCountryCode = (String) document.get("CLN_COUNTRY_CODE");
		String clnCountry = (String) document.get("CLN_COUNTRY");
		// With code "840" and no country, the line is "Code country: 840\n". With both missing,
		// nothing is written, not even the newline. With only a country, the line starts with "
		// Country: ".
		clnBldr.append(nullToEmpty(clnCountryCode, "Code country: " + clnCountryCode));
		clnBldr.append(nullToEmpty(clnCountry, " Country: " + clnCountry));
		clnBldr.append(clnCountryCode == null && clnCountry == null ? "" : "\n");

		String clnAddr = (String) document.get("CLN_ADDR");
		String clnCity = (String) document.get("CLN_CITY");

		clnBldr.append(nullToEmpty(clnAddr, clnAddr));
		// The ", " separator appears only when both address and city exist, so "Main st" and
		// "Paris" give "Main st, Paris", and a city alone gives "Paris". No newline follows.
		clnBldr.append(nullToEmpty(clnCity, nullToEmpty(clnAddr, ", ") + clnCity));

		contentParameters.put("CLN_STR", clnBldr.toString());

		//------
		String intBnkName = (String) document.get("INTERMED_BNK_NAME");

		// Unlike the client block, this one has no account line, and the name line is written only
		// when the name is present.
		StringBuilder intBldr = new StringBuilder(nullToEmpty(intBnkName, intBnkName + "\n"));
		intBldr.append(createBicStr(document, "INTERMED_BNK_BIC", "INTERMED_BNK_BIC_TYPE"));

		String intBnkCountryCode = (String) document.get("INTERMED_BNK_COUNTRY_CODE");
		String intBnkCountry = (String) document.get("INTERMED_BNK_COUNTRY");

		intBldr.append(nullToEmpty(intBnkCountryCode, "Code country: " + intBnkCountryCode));
		intBldr.append(nullToEmpty(intBnkCountry, " Country: " + intBnkCountry));
		intBldr.append(intBnkCountryCode == null && intBnkCountry == null ? "" : "\n");

		String intBnkAddr = (String) document.get("INTERMED_BNK_ADDR");
		String intBnkCity = (String) document.get("INTERMED_BNK_CITY");

		intBldr.append(nullToEmpty(intBnkAddr, intBnkAddr));
		intBldr.append(nullToEmpty(intBnkCity, nullToEmpty(intBnkAddr, ", ") + intBnkCity));

		contentParameters.put("INTERMED_STR", intBldr.toString());

		//------
		StringBuilder rcptBankBldr = new StringBuilder((String) document.get("RCPT_BNK_NAME")).append("\n");
		// The recipient bank name and its newline are always written first, before the BIC.
		rcptBankBldr.append(createBicStr(document, "RCPT_BNK_BIC", "RCPT_BNK_BIC_TYPE"));

		String rcptBnkAcct = (String) document.get("RCPT_BNK_ACCOUNT");
		String rcptBnkCountryCode = (String) document.get("RCPT_BNK_COUNTRY_CODE");

		// Account and country code share one line, which ends in a single newline when either of
		// them exists.
		rcptBankBldr.append(nullToEmpty(rcptBnkAcct, "Acc. N " + rcptBnkAcct));
		rcptBankBldr.append(nullToEmpty(rcptBnkCountryCode, "Code country: " + rcptBnkCountryCode));
		rcptBankBldr.append(rcptBnkAcct == null && rcptBnkCountryCode == null ? "" : "\n");

		String rcptBnkAddr = (String) document.get("RCPT_BNK_ADDR");
		String rcptBnkCity = (String) document.get("RCPT_BNK_CITY");

		rcptBankBldr.append(nullToEmpty(rcptBnkAddr, rcptBnkAddr));
		rcptBankBldr.append(nullToEmpty(rcptBnkCity, nullToEmpty(rcptBnkAddr, ", ") + rcptBnkCity));

		contentParameters.put("RCPT_BANK_STR", rcptBankBldr.toString());

		//------
		StringBuilder rcptBldr = new StringBuilder("Acc. N ").append(document.getValueByName("RCPT_ACCOUNT"))
				.append("\n").append(document.getValueByName("RCPT_NAME")).append("\n");
		rcptBldr.append(createBicStr(document, "RCPT_BIC", "RCPT_BIC_TYPE"));

		String rcptCountryCode = (String) document.get("RCPT_COUNTRY_CODE");
		String rcptCountry = (String) document.get("RCPT_COUNTRY");

		rcptBldr.append(nullToEmpty(rcptCountryCode, "Code country: " + rcptCountryCode));
		rcptBldr.append(nullToEmpty(rcptCountry, " Country: " + rcptCountry));
		rcptBldr.append(rcptCountryCode == null && rcptCountry == null ? "" : "\n");

		String rcptAdrr = (String) document.get("RCPT_ADDR");
		String rcptCity = (String) document.get("RCPT_CITY");

		rcptBldr.append(nullToEmpty(rcptAdrr, rcptAdrr));
		rcptBldr.append(nullToEmpty(rcptCity, nullToEmpty(rcptAdrr, ", ") + rcptCity));

		contentParameters.put("RCPT_STR", rcptBldr.toString());
	}

	/**
	 * defaultVal is already built by the caller, so for a null val it is built and then discarded.
	 */
	private String nullToEmpty(String val, String defaultVal) {
		return val == null ? "" : defaultVal;
	}

	private String createBicStr(InfExportDocument document, String bicName, String bickindName) {
		String bic = (String) document.get(bicName);
		if (bic != null) {
			// The label is "SWIFT " only when the kind field equals "SWIFT" exactly; any other
			// kind, null included, gives "БИК ". A missing BIC yields an empty string with no
			// newline.
			return ("SWIFT".equals(document.get(bickindName)) ? "SWIFT " : "БИК ") + bic + "\n";
		}
		return "";
	}

}
