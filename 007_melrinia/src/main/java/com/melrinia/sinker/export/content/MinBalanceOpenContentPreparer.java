/*
 * Fills the print map for a minimum-balance opening document. It stores the interest payment
 * period description, the minimum-balance account description and the interest payment account
 * description, plus an agreement name from a system property. The interest account text depends on
 * the AccountType parsed from INTEREST_ACC_TYPE.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.ui.AccountType;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.sinker.core.investments.InterestPaymentPeriod;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;

import java.util.Map;

public class MinBalanceOpenContentPreparer implements IUserDataContentPreparer {

	private static final String AGREEMENT_NAME_KEY =
			"documents.min_balance_open.print.agreement_name";

	public void prepare(PersistentDocument document, Map data) {

		DocumentContent content = RecordConverter.buildRecord(document.getType(),
				document.getContent());

		data.put("INTEREST_PAYMENT_PERIOD", InterestPaymentPeriod.valueOf(Integer.valueOf(
				content.getValueByName("INTEREST_PAYMENT_PERIOD"))).getDescription());

		String minBalanceAcc = content.getValueByName("MIN_BALANCE_ACC");
		String bankBic = content.getValueByName("BANK_BIC");
		String bankName = content.getValueByName("BANK_NAME");

		// Values are joined as given, e.g. "M1 в B1, N1".
		data.put("MIN_BALANCE_ACCOUNT_DESC", minBalanceAcc + " в " + bankBic + ", " + bankName);

		// INTEREST_ACC_TYPE must be an integer string. It is mapped with AccountType.valueOf, and
		// three constants are handled below.
		AccountType interestAccType = AccountType.valueOf(Integer.valueOf(
				content.getValueByName("INTEREST_ACC_TYPE")));

		StringBuilder sb = new StringBuilder();
		switch (interestAccType) {
			// Interest goes to the minimum-balance account itself, so the text matches
			// MIN_BALANCE_ACCOUNT_DESC.
			case MIN_BALANCE_ACCOUNT:
				sb.append(minBalanceAcc).append(" в ").append(bankBic).append(", ").append(bankName);
				break;
			// A client account in the same bank pairs INTEREST_ACC with the document's BANK_BIC
			// and BANK_NAME.
			case CLIENT_ACCOUNT:
				sb.append(content.get("INTEREST_ACC")).append(" в ")
						.append(bankBic).append(", ").append(bankName);
				break;
			// Uses the same SWIFT and БИК forms as InvestmentOpenContentPreparer, but reads the
			// country name from INTEREST_ACC_BANK_COUNTRY.
			case EXTERNAL_ACCOUNT:
				sb.append(content.get("INTEREST_ACC")).append(" в ");
				String swift = content.getValueByName("INTEREST_ACC_BANK_SWIFT");

				if (StringUtils.isNotEmpty(swift)) { // форма SWIFT

					sb.append(swift).append(", ").append(content.get("INTEREST_ACC_BANK_NAME"))
							.append(", ").append(content.get("INTEREST_ACC_BANK_CITY")).append(", ");

					String inCntCode = content.getValueByName("INTEREST_ACC_BANK_COUNTRY_CODE");
					if (StringUtils.isNotEmpty(inCntCode)) {
						sb.append(inCntCode).append(", ");
					}
					sb.append(content.get("INTEREST_ACC_BANK_COUNTRY")).append(", ")
							.append(content.get("INTEREST_ACC_BANK_ADDRESS"));
				}
				else { // форма БИК
					sb.append(content.get("INTEREST_ACC_BANK_BIC")).append(", ")
							.append(content.get("INTEREST_ACC_BANK_NAME"));
				}
				break;
			// Any other AccountType constant fails the whole preparation with the type named in
			// the message.
			default:
				throw new RuntimeException("Некорректный тип счета выплаты процентов: " +
						interestAccType);
		}

		data.put("INTEREST_PAYMENT_ACCOUNT_DESC", sb.toString());

		data.put("AGREEMENT_NAME", DocumentHistoryUtils.getSystemProperty(AGREEMENT_NAME_KEY));
	}
}
