/*
 * Builds the text fields of the currency purchase order form and writes them into userDoc for the
 * template. The transfer kind, read first, decides whether the account line and the
 * transfer-commission line describe an outside bank (with BIC, country and details) or the
 * client's own bank. The trimmed client bank name is shared by the inside account line and the
 * organization account line. appendAccountNumber writes either an underlined number or a blank
 * placeholder. The recall variant only adds the verbal amount, taken from values already in
 * userDoc.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.entity.MMBankCurrencyPurchaseRefs;
import com.melrinia.ibank.print.entity.MMBankCurrencyPurchaseRefs.BicType;
import com.melrinia.ibank.print.entity.MMBankCurrencyPurchaseRefs.CommissionKind;
import com.melrinia.ibank.print.entity.MMBankCurrencyPurchaseRefs.SaleKind;
import com.melrinia.ibank.print.entity.MMBankCurrencyPurchaseRefs.TransferKind;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Подготовщик содержимого печатной формы распоряжения на покупку валюты <br>
 * для МБ
 * 
 * 
 */
public class MMBankCurrencyPurchaseContentPreparer implements IUserDataContentPreparer {
	
	@Override
	public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> userDoc) {
		// isInside selects the own-bank wording; every other transfer kind takes the outside-bank
		// branches below.
		boolean isInside = TransferKind.valueOf(
			document.getValueByName("TRANSFER_KIND")
			) == TransferKind.INSIDE;
		
		String clnBnkName = document.getValueByName("CLN_BNK_NAME");
		// Drops everything from the last comma on, so "Bank X, City" becomes "Bank X"; a name with
		// no comma is kept whole.
		if (clnBnkName.contains(",")) {
			clnBnkName = clnBnkName.substring(0, clnBnkName.lastIndexOf(","));
		}
		
		StringBuilder currencyAccInfo = new StringBuilder();
		if (!isInside) {
			// Builds "N <account> в банке <BIC type> <code>". It then appends the country code
			// when present, and the name, address and purchase info, each after "; " and only when
			// present.
			currencyAccInfo.append("N ").append(
					Util.defaultString(document.getValueByName("OUTSIDE_PURCHASE_ACCOUNT"))
					).append(" в банке ");
			
			String bicTypeStr = document.getValueByName("OUTSIDE_BNK_BIC_TYPE");
			// A missing BIC type falls back to "BIC".
			BicType bicType = BicType.valueOf(bicTypeStr == null ? "BIC" : bicTypeStr);
			currencyAccInfo.append(bicType).append(" ").append(
					Util.defaultString(document.getValueByName("OUTSIDE_BNK_BIC"))
					);
			
			if (document.getValueByName("OUTSIDE_BNK_COUNTRY_CODE") != null) {
				currencyAccInfo.append(", Country Code ").append( 
						document.getValueByName("OUTSIDE_BNK_COUNTRY_CODE"));
			}
			String[] infoProperties = new String[]{ 
					"OUTSIDE_BNK_NAME", "OUTSIDE_BNK_ADDR", "OUTSIDE_PURCHASE_INFO"
			};
			
			for (String property : infoProperties) {
				String info = document.getValueByName(property);
				currencyAccInfo.append(info != null ? "; " + info : "");
			}
		} 
		else {
			String purchaseAccount = document.getValueByName("INSIDE_PURCHASE_ACCOUNT");
			// With no account number the text starts directly with " в " followed by the bank
			// name.
			currencyAccInfo.append(purchaseAccount != null ? "N " + purchaseAccount: "")
				.append(" в ").append(clnBnkName);
		}
		userDoc.put("CURRENCY_ACC_INFO", currencyAccInfo.toString());
		
		String saleAcc = document.getValueByName("SALE_ACCOUNT");
		userDoc.put("ORGANIZATION_ACC_INFO", saleAcc + " в " + clnBnkName);
		
		// IS_WRITING and the matching account label let the template switch between the two sale
		// wordings.
		SaleKind saleKind = SaleKind.valueOf(document.getValueByName("SALE_KIND")); 
		boolean isWiriting = (saleKind == SaleKind.WRITING);
		userDoc.put("IS_WRITING", isWiriting);
		userDoc.put("TYPE_ACCOUNT", isWiriting ? "Счет в рублях N" : "Лицевой счет в российских рублях N");
		
		StringBuilder commissionInfo = new StringBuilder()
			.append(" в российских рублях/со счета в иностранной валюте ");
		// The commission line ends with the underlined account, or with the EMPTY_UNDERLINE
		// placeholder when no account is given.
		appendAccountNumber(commissionInfo, document.getValueByName("COMMISSION_ACCOUNT"));
		userDoc.put("COMMISSION_INFO", commissionInfo.toString());
		
		StringBuilder textTransCommisionInfo = new StringBuilder();
		StringBuilder transCommisionInfo = new StringBuilder();
		if (!isInside) {
			textTransCommisionInfo.append("перевод просим удержать из суммы российских рублей, " +
					"перечисленных на покупку валюты со счета");
			
			String russianAccount = null, currencyAccount = null;
			// The commission kind chooses which slot gets TRANSFER_COMMISSION_ACCOUNT: rouble
			// only, currency only, or both, with the sale account in the rouble slot. A kind
			// matching no case leaves both slots null, so both print as placeholders.
			switch (CommissionKind.parseValue(document.getValueByName("TRANSFER_COMMISSION_KIND"))) {
				case RUB_ACC:
					russianAccount = document.getValueByName("TRANSFER_COMMISSION_ACCOUNT");
					break;
				case CURR_ACC:
					currencyAccount = document.getValueByName("TRANSFER_COMMISSION_ACCOUNT");
					break;
				case RUB_AND_CURR_ACC:
					russianAccount = saleAcc;
					currencyAccount = document.getValueByName("TRANSFER_COMMISSION_ACCOUNT");
					break;
			}
			
			appendAccountNumber(transCommisionInfo, russianAccount)
				.append(" в российских рублях/со счета в иностранной валюте ");
			appendAccountNumber(transCommisionInfo, currencyAccount);
		}
		else {
			textTransCommisionInfo.append("перевод просим списать с указанного счета " +
					"в российских рублях/со счета в иностранной валюте");
			// Inside transfers print a fixed blank account to be filled in by hand.
			transCommisionInfo.append("N <u>____________________</u>");
		}
		userDoc.put("TEXT_TRANS_COMMISSION_INFO", textTransCommisionInfo.toString());
		userDoc.put("TRANS_COMMISSION_INFO", transCommisionInfo.toString());
		
		// The currency code and the verbal amount use the typed values from document.get, not the
		// string accessor.
		userDoc.put("PURCHASE_CURRENCY_CODE", Util.getCurrencyCode(service, (String) document.get("PURCHASE_CURRENCY")));
		userDoc.put("VERBAL_PURCHASE_CURRENCY", Util.trimToEmpty(Util.currency2Verbal(
				service,
				(BigDecimal) document.get("PURCHASE_SUM"), 
				(String) document.get("PURCHASE_CURRENCY"))));
	}

	
	/**
	 * Reads PURCHASE_SUM and PURCHASE_CURRENCY from userDoc, not from the document, so they must
	 * already be there; the final true is passed on to currencySum2Verbal.
	 */
	@Override
	public void prepareRecallContent(IExportService service, InfExportDocument document, Map<String, Object> userDoc) {
		userDoc.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", 
				Util.currencySum2Verbal(
						service,
						(BigDecimal) userDoc.get("PURCHASE_SUM"),
						(String) userDoc.get("PURCHASE_CURRENCY"),
						true)
			);
	}
	
	/**
	 * Writes "N " and then either the placeholder or the number wrapped in <u> tags. It returns
	 * the same builder, so calls can be chained as in the transfer-commission line.
	 */
	private StringBuilder appendAccountNumber(StringBuilder builder, String accountNumber) {
		builder.append("N ");
		if (accountNumber == null) {
			return builder.append(MMBankCurrencyPurchaseRefs.EMPTY_UNDERLINE);
		} 
		else {
			return builder.append("<u>").append(accountNumber).append("</u>");
		}
	}

}
