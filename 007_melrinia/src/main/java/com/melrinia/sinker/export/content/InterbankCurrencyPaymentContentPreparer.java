/*
 * Builds four multi-line text blocks from an interbank currency payment document, for the payer,
 * the intermediary bank, the recipient's bank and the recipient, and stores them in the data map
 * under CLN_STR, INTERMED_STR, RCPT_BANK_STR and RCPT_STR. fillContent rebuilds named fields with
 * RecordConverter and then assembles each block in the same order: identity, identifier, country,
 * address. Optional parts go through valueIfPresent, so lines with only empty fields are left out.
 * formatBic writes the identifier line with a SWIFT or БИК label.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;

import java.util.Map;

public class InterbankCurrencyPaymentContentPreparer implements IBankDataContentPreparer {

	/**
	 * Every document is accepted, so this preparer never filters by type or content.
	 */
	public boolean accepts(PersistentDocument document) {
		return true;
	}

	public void fillContent(PersistentDocument document, History bankData, Map data) {
		DocumentContent content = RecordConverter.buildRecord(document.getType(),
				document.getContent());

		StringBuilder sb = new StringBuilder();
		// The account and name lines are always written, even when the fields are empty, unlike
		// the optional parts that follow.
		sb.append("Acc. N ").append(content.getValueByName("CLN_ACCOUNT")).append("\n");
		sb.append(content.getValueByName("CLN_NAME"));
		String clnInn = content.getValueByName("CLN_INN");
		// The INN suffix is added only when INN is non-empty; a name "Alpha" with INN 7701 gives
		// "Alpha, INN 7701".
		sb.append(valueIfPresent(clnInn, ", INN " + clnInn)).append("\n");
		sb.append(formatBic(content, "CLN_BIC", "CLN_BIC_TYPE"));
		String clnCountryCode = content.getValueByName("CLN_COUNTRY_CODE");
		String clnCountry = content.getValueByName("CLN_COUNTRY");
		sb.append(valueIfPresent(clnCountryCode, "Code country: " + clnCountryCode));
		sb.append(valueIfPresent(clnCountry, " Country: " + clnCountry));
		// Country code and country share one line, and its newline is added only if at least one
		// of them is present. Code "RU" alone gives "Code country: RU\n"; both empty gives
		// nothing.
		sb.append(StringUtils.isEmpty(clnCountryCode) && StringUtils.isEmpty(clnCountry) ?
				"" : "\n");
		String clnAddr = content.getValueByName("CLN_ADDR");
		String clnCity = content.getValueByName("CLN_CITY");
		sb.append(valueIfPresent(clnAddr, clnAddr));
		// The comma is written only when an address exists, so a city alone prints bare. Address
		// "Main st 1" with city "Paris" gives "Main st 1, Paris". The block ends without a
		// trailing newline.
		sb.append(valueIfPresent(clnCity, valueIfPresent(clnAddr, ", ") + clnCity));
		data.put("CLN_STR", sb.toString());
		
		String intermBnkName = content.getValueByName("INTERMED_BNK_NAME");
		// The bank name line is optional here, so an intermediary with all fields empty produces
		// an empty INTERMED_STR.
		sb = new StringBuilder(valueIfPresent(intermBnkName, intermBnkName + "\n"));
		sb.append(formatBic(content, "INTERMED_BNK_BIC", "INTERMED_BNK_BIC_TYPE"));
		String intermBnkCountryCode = content.getValueByName("INTERMED_BNK_COUNTRY_CODE");
		String intermBnkCountry = content.getValueByName("INTERMED_BNK_COUNTRY");
		sb.append(valueIfPresent(intermBnkCountryCode, "Code country: " + intermBnkCountryCode));
		sb.append(valueIfPresent(intermBnkCountry, " Country: " + intermBnkCountry));
		sb.append(StringUtils.isEmpty(intermBnkCountryCode) &&
				StringUtils.isEmpty(intermBnkCountry) ?
				"" : "\n");
		String intermBnkAddr = content.getValueByName("INTERMED_BNK_ADDR");
		String intermBnkCity = content.getValueByName("INTERMED_BNK_CITY");
		sb.append(valueIfPresent(intermBnkAddr, intermBnkAddr));
		sb.append(valueIfPresent(intermBnkCity, valueIfPresent(intermBnkAddr, ", ") + intermBnkCity));
		data.put("INTERMED_STR", sb.toString());

		// The recipient bank's name line is always written, unlike the intermediary's.
		sb = new StringBuilder(content.getValueByName("RCPT_BNK_NAME")).append("\n");
		sb.append(formatBic(content, "RCPT_BNK_BIC", "RCPT_BNK_BIC_TYPE"));
		String rcptBnkAcc = content.getValueByName("RCPT_BNK_ACCOUNT");
		String rcptBnkCountryCode = content.getValueByName("RCPT_BNK_COUNTRY_CODE");
		sb.append(valueIfPresent(rcptBnkAcc, "Acc. N " + rcptBnkAcc));
		sb.append(valueIfPresent(rcptBnkCountryCode, "Code country: " + rcptBnkCountryCode));
		// Account and country code share one line, which gets its newline only when either is
		// present.
		sb.append(StringUtils.isEmpty(rcptBnkAcc) && StringUtils.isEmpty(rcptBnkCountryCode) ?
				"" : "\n");
		String rcptBnkAddr = content.getValueByName("RCPT_BNK_ADDR");
		String rcptBnkCity = content.getValueByName("RCPT_BNK_CITY");
		sb.append(valueIfPresent(rcptBnkAddr, rcptBnkAddr));
		sb.append(valueIfPresent(rcptBnkCity, valueIfPresent(rcptBnkAddr, ", ") + rcptBnkCity));
		data.put("RCPT_BANK_STR", sb.toString());
		
		// Same layout as the payer block, but without the INN part.
		sb = new StringBuilder("Acc. N ").append(content.getValueByName("RCPT_ACCOUNT")).append("\n");
		sb.append(content.getValueByName("RCPT_NAME")).append("\n");
		sb.append(formatBic(content, "RCPT_BIC", "RCPT_BIC_TYPE"));
		String rcptCountryCode = content.getValueByName("RCPT_COUNTRY_CODE");
		String rcptCountry = content.getValueByName("RCPT_COUNTRY");
		sb.append(valueIfPresent(rcptCountryCode, "Code country: " + rcptCountryCode));
		sb.append(valueIfPresent(rcptCountry, " Country: " + rcptCountry));
		sb.append(StringUtils.isEmpty(rcptCountryCode) && StringUtils.isEmpty(rcptCountry) ?
				"" : "\n");
		String rcptAddr = content.getValueByName("RCPT_ADDR");
		String rcptCity = content.getValueByName("RCPT_CITY");
		sb.append(valueIfPresent(rcptAddr, rcptAddr));
		sb.append(valueIfPresent(rcptCity, valueIfPresent(rcptAddr, ", ") + rcptCity));
		data.put("RCPT_STR", sb.toString());
	}

	/**
	 * addedString is built before the call, so concatenations with a missing value still run;
	 * their result is discarded when value is empty.
	 */
	private String valueIfPresent(String value, String addedString) {
		return StringUtils.isEmpty(value) ? "" : addedString;
	}
	
	/**
	 * fieldName1 holds the identifier and fieldName2 its type. Only the exact, case-sensitive type
	 * "SWIFT" gets the SWIFT label; any other type, including an empty one, gets БИК. An empty
	 * identifier yields "", so no line is written.
	 */
	private String formatBic(DocumentContent content, String fieldName1, String fieldName2) {
		String bic = content.getValueByName(fieldName1);
		if (!StringUtils.isEmpty(bic)) {
			return ("SWIFT".equals(content.getValueByName(fieldName2)) ? "SWIFT " : "БИК ")
					+ bic + "\n";
		}
		else {
			return "";
		}
	}
}
