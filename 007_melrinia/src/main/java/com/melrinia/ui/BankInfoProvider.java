/*
 * Supplies report text and bank details for export requests. The format methods return a resolved
 * document type's display name, or the NAME, INN or KPP field from a client's record. describe
 * picks where the bank details come from: the external account record for external requests, or
 * the account and the organization's client record otherwise. It packs currency, name, BIC and
 * account into Credentials.
 */
package com.melrinia.ui;

import com.melrinia.service.ObjectContent;
import com.melrinia.document.DefaultContent;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

import com.melrinia.ibank.export.DocumentType;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;

public class BankInfoProvider extends AbstractAccountService implements ReportFormatter {
	public String formatLabel(String className, String cycle) {
		return DocumentType.resolve(className, cycle).getRuName();
	}

	/**
	 * Returns the client record's NAME field; the cast fails if the stored value is not a String.
	 */
	public String formatAmount(long clientId) {
		return (String) getClientInfo(clientId).get("NAME");
	}

	public String formatCount(long clientId) {
		return (String) getClientInfo(clientId).get("INN");
	}

	public String formatNumber(long clientId) {
		return (String) getClientInfo(clientId).get("KPP");
	}

	public Credentials describe(OpersExportInfo request) {
		String bic;
		String currency;
		String ourName;
		String ourAcc;
		// External requests take currency and BIC from the external account record, while internal
		// ones use the account record and the organization's client entry.
		if (request.isExternal()) {
			DefaultContent result = getExtAccountInfo(request).toDefaultContentWithNames();
			currency = result.getValue("CURRENCY");
			bic = result.getValue("BIC");
			// Type "201" gets a fixed literal name and an empty account instead of a bank lookup
			// by BIC.
			if (result.getValue("TYPE").equals("201")) {
				ourName = "Касса";
				ourAcc = "";
			} else {
				RussianSWIFTInfo rusinfo = getRussianBankInfo(bic);
				ourName = rusinfo.name;
				ourAcc = rusinfo.account;
			}
		} else {
			AccountInfo accountInfo = getAccountInfo(request);
			currency = accountInfo.currency;
			bic = accountInfo.bic;
			// The organization's client entry is found by bic under the "BIC" key, and that entry
			// supplies both the name and the BIC_ACC account.
			ObjectContent p = getClientInfo(request.getOrganizationId()).lookup(bic, "BIC");
			ourName = (String) p.getFieldValue("NAME");
			ourAcc = (String) p.getFieldValue("BIC_ACC");
		}
		return new Credentials(currency, ourName, bic, ourAcc);
	}
}
