/*
 * Builds the report data source for an operations export. It works out the bank name and client
 * name to print, copies bundle values into a new parameter map, and adds signature details only
 * when the bundle carries a full signature and the print options show info. External requests take
 * the bank from an external account record, and all others take it from the client's own account
 * and bank records. The result pairs the bundle parameters, an iterator over the bundle's
 * operations and the new map.
 */
package com.melrinia.ui;

import com.melrinia.service.ObjectContent;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

import com.melrinia.document.DocumentContent;

import com.melrinia.sinker.BudgetOperationBundle;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.ibank.export.DateUtils;
import com.melrinia.ibank.export.PrintOptions;
import com.melrinia.ibank.print.datasource.ReportDataSource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BankInfoExporter extends AbstractAccountService {
	/**
	 * Account record TYPE codes for which the client name gets " Д.У. " plus initials taken from
	 * the record's COMMENTS.
	 */
	private static final List commentTypeCodes = Arrays.asList(new String[] {
			"6", "10", "11" });

	public ReportDataSource createRecord(BudgetOperationBundle docBundle,
			PrintOptions printOptions, OpersExportInfo request) {
		ClientInfoHolder clientInfo = getClientInfo(request.getOrganizationId());
		String clientName = clientInfo.getString("NAME");
		String bankName;
		if (request.isExternal()) {
			DocumentContent externalAccount = RecordConverter.buildRecord("ext_accounts",
					getExtAccountInfo(request).content);
			// An external account of TYPE "201" gets a fixed bank label with no BIC lookup; any
			// other type is looked up by its BIC.
			if ("201".equals(externalAccount.getValueByName("TYPE")))
				bankName = "Касса";
			else
			{
				RussianSWIFTInfo bank = getRussianBankInfo( externalAccount.getValueByName(
						"BIC"));
				bankName = bank.name;
			}
		} else {
			AccountInfo accountInfo = getAccountInfo(request);
			ObjectContent accountRecord = clientInfo
					.getRecord(String.valueOf(accountInfo.id));
			if (commentTypeCodes.contains(accountRecord.getFieldValue("TYPE"))) {
				String cmnts = (String) accountRecord.getFieldValue("COMMENTS");
				clientName = clientName + " Д.У. "
						+ StringUtils.getInitials(cmnts);
			}

			ObjectContent bankInfo = clientInfo.findRecord(accountInfo.bic,
					"BIC");
			String shortName = (String) bankInfo.getFieldValue("SHORT_NAME");
			// A blank SHORT_NAME falls back to the bank record's full NAME.
			bankName = StringUtils.isBlank(shortName) ? (String) bankInfo
					.getFieldValue("NAME") : shortName;
		}

		Map bundleParams = docBundle.parameters;
		List operations = docBundle.operations;

		Map params = new HashMap();
		params.put("EXIST_OPERATIONS", new Boolean(!operations.isEmpty()));
		params.put("BANK_TIME", bundleParams.get("TS"));
		params.put("BANK_NAME", bankName);
		
		
		params.put("CLIENT_NAME", clientName);
		
		params.put("CURRENCY", bundleParams
				.get("CURRENCY"));
		
		String signTs = (String)bundleParams.get("SIGN_TS");
		// SIGN, SIGN_TS and KEY_ID must all have text and info must be visible; if any check
		// fails, only INFO=false is added.
		if (StringUtils.hasText((String) bundleParams.get("SIGN"))
				&& StringUtils.hasText(signTs)
				&& StringUtils.hasText((String) bundleParams.get("KEY_ID"))
				&& printOptions.isInfoVisible()) {
			params.put("CHECK_SIGNS_RES", "true");
			params.put("CURRENT_TIME", DateUtils.formatDate(new Date()));
			params.put("INFO", Boolean.TRUE);
			params.put("OPER_TYPE", "1");
			try {
				// SIGN_TS must match "dd.MM.yyyy HH:mm"; text in any other shape stops the build
				// with a RuntimeException that quotes the raw value.
				Date time = (new SimpleDateFormat("dd.MM.yyyy HH:mm"))
						.parse(signTs);
				params.put("SIGN_TS", DateUtils.formatDate(time));
			} catch (ParseException e) {
				throw new RuntimeException("Ошибка разбора даты : " + signTs);
			}
		} else
			params.put("INFO", Boolean.FALSE);
		return new ReportDataSource(bundleParams, operations.iterator(), params);
	}

}
