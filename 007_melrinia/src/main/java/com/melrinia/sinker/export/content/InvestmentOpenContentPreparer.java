/*
 * Fills the print map for an investment opening document. It stores the interest payment period
 * description, the investment, interest and return account descriptions, and an agreement name
 * read from a system property. Both helpers build text of the form account " в " bank details, and
 * they choose the bank part by the account type field and the presence of a SWIFT code.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.sinker.core.investments.InterestPaymentPeriod;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;

import java.util.Map;

public class InvestmentOpenContentPreparer implements IUserDataContentPreparer {

	private static final String AGREEMENT_NAME_KEY = "documents.investment_open.print.agreement_name";

	public void prepare(PersistentDocument document, Map data) {

		DocumentContent content = RecordConverter.buildRecord(document.getType(),
				document.getContent());

		data.put("INTEREST_PAYMENT_PERIOD", InterestPaymentPeriod.valueOf(Integer.valueOf(
				content.getValueByName("INTEREST_PAYMENT_PERIOD"))).getDescription());

		// Type "1" prints only the fixed label. Any other type prints the account with the
		// document's own BANK_BIC and BANK_NAME, e.g. "A1 в B1, N1". equals is called on the type
		// value, so the field must be present.
		data.put("INVEST_ACC_DESC", content.get("INVEST_ACC_TYPE").equals("1") ?
				"Внешний счет" : (content.get("INVEST_ACC") + " в " + content.get("BANK_BIC") + ", " +
						content.get("BANK_NAME")));

		data.put("INTEREST_ACC_DESC", interestAccountDesc(content));

		data.put("RETURN_INVEST_ACC_DESC", returnInvestAccountDesc(content));

		data.put("AGREEMENT_NAME", DocumentHistoryUtils.getSystemProperty(AGREEMENT_NAME_KEY));
	}

	/**
	 * There are three forms. Type "1" with a SWIFT code gives account, SWIFT, name, city, optional
	 * country code, country name and address. Type "1" without SWIFT gives the bank's BIC and
	 * name. Any other type uses the document's BANK_BIC and BANK_NAME.
	 */
	private String interestAccountDesc(DocumentContent content) {
		StringBuilder sb = new StringBuilder();
		sb.append(content.get("INTEREST_ACC")).append(" в ");
		if (content.get("INTEREST_ACC_TYPE").equals("1")) { // внешний счет
			String swift = content.getValueByName("INTEREST_ACC_BANK_SWIFT");

			if (StringUtils.isNotEmpty(swift)) { // форма SWIFT

				sb.append(swift).append(", ")
						.append(content.get("INTEREST_ACC_BANK_NAME")).append(", ")
						.append(content.get("INTEREST_ACC_BANK_CITY")).append(", ");
				String inCntCode = content.getValueByName("INTEREST_ACC_BANK_COUNTRY_CODE");
				// When the country code is empty its comma is skipped too, so no ", ," appears.
				if (StringUtils.isNotEmpty(inCntCode)) {
					sb.append(inCntCode).append(", ");
				}
				sb.append(content.get("INTEREST_ACC_BANK_COUNTRY_NAME")).append(", ")
						.append(content.get("INTEREST_ACC_BANK_ADDRESS"));
			}
			else { // форма БИК
				sb.append(content.get("INTEREST_ACC_BANK_BIC")).append(", ")
						.append(content.get("INTEREST_ACC_BANK_NAME"));
			}
		}
		else {
			sb.append(content.get("BANK_BIC")).append(", ").append(content.get("BANK_NAME"));
		}

		return sb.toString();
	}

	/**
	 * Follows interestAccountDesc exactly but reads the RETURN_INVEST_ACC_* fields. The country
	 * code and name keys use the shortened BNK_CNT form.
	 */
	private String returnInvestAccountDesc(DocumentContent content) {
		StringBuilder sb = new StringBuilder();
		sb.append(content.get("RETURN_INVEST_ACC")).append(" в ");
		if (content.get("RETURN_INVEST_ACC_TYPE").equals("1")) { // внешний счет
			String swift = content.getValueByName("RETURN_INVEST_ACC_BANK_SWIFT");

			if (StringUtils.isNotEmpty(swift)) { // форма SWIFT

				sb.append(swift).append(", ").append(content.get("RETURN_INVEST_ACC_BANK_NAME"))
						.append(", ").append(content.get("RETURN_INVEST_ACC_BANK_CITY")).append(", ");
				String inCntCode = content.getValueByName("RETURN_INVEST_ACC_BNK_CNT_CODE");
				if (StringUtils.isNotEmpty(inCntCode)) {
					sb.append(inCntCode).append(", ");
				}
				sb.append(content.get("RETURN_INVEST_ACC_BNK_CNT_NAME")).append(", ")
						.append(content.get("RETURN_INVEST_ACC_BANK_ADDRESS"));
			}
			else { // форма БИК
				sb.append(content.get("RETURN_INVEST_ACC_BANK_BIC")).append(", ")
						.append(content.get("RETURN_INVEST_ACC_BANK_NAME"));
			}
		}
		else {
			sb.append(content.get("BANK_BIC")).append(", ").append(content.get("BANK_NAME"));
		}

		return sb.toString();
	}
}
