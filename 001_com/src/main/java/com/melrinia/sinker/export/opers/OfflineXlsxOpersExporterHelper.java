/*
 * Enriches the header map that an operations report already holds before that report is rendered
 * to XLSX. addAdditionalInfo has to run after the report is built and before rendering, which is
 * the order OpersExportEngine uses. Bank and currency come from an external account record or from
 * the client's internal account data, chosen by the external flag.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportUtils;
import org.apache.commons.lang.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Добавляет в данные, которые будут выведены в excel-таблицу как основу отчета, данные:
 * наименование банка (ключ "BN")
 * валюта (ключ "CUR")
 * наименование клиента (ключ "CLN")
 * вид выписки (ключ "PV")
 */
class OfflineXlsxOpersExporterHelper extends AbstractOpersExporterHelper {
	
	/**
	 * TYPE values for which the client name gets the " Д.У. " suffix and the account comment.
	 */
	private static final List<String> DU_ACCOUNT_TYPES = Arrays.asList(new String[] {"6", 
			"10", "11"});

	/**
	 * Конструктор
	 */
	OfflineXlsxOpersExporterHelper(IJeevesDao ibankDao, IJeevesDao clientDao) {
		super(ibankDao, clientDao);
	}
	
	/**
	 * Writes bank, currency, client name and statement kind into the header. Internal accounts
	 * take their currency from the client account properties rather than from the account object.
	 * The bank name comes from ExportUtils using the ibank DAO.
	 */
	void addAdditionalInfo(Map<String, String> header, OpersExportInfo exportInfo) {
		ClientInfoData clientInfo = getClientInfo(exportInfo.getOrganizationId());
		String clientName = clientInfo.getMainProperty("NAME");
		String bank, currency;
		if (exportInfo.isExternal() == true) {
			ExtAccountsInfo extAccount = findExtAccountById(exportInfo);
			// Type "201" gets the fixed bank name "Касса"; any other type uses the external bank's
			// name for its BIC.
			bank = "201".equals(extAccount.getStringValue("TYPE")) ? "Касса" : 
				getExternalBankInfo(extAccount.getStringValue("BIC")).name;
			currency = extAccount.getStringValue("CURRENCY");
		} else {
			AccountInfo account = findAccountById(exportInfo);
			Map<String, String> accountInfo = clientInfo.getAccountFromIbankCode(String.valueOf(account.id));
			if (DU_ACCOUNT_TYPES.contains(accountInfo.get("TYPE"))) {
				// Example: name "X", matching type "10", no COMMENTS gives "X Д.У. ", because
				// defaultString turns null into an empty string.
				clientName += " Д.У. " + StringUtils.defaultString(accountInfo.get("COMMENTS"));
			}
			bank = ExportUtils.getBankName(clientInfo, account.bic, ibankDao);
			currency = accountInfo.get("CURRENCY");
		}
		header.put("BN", bank);
		header.put("CUR", currency);
		header.put("CLN", clientName);
    	// PV depends on the existing F entry, so F must already be in the header. A value of "1"
    	// gives the preliminary label; any other value, or none, gives the plain one.
    	header.put("PV", "1".equals(header.get("F")) ? "Предварительная выписка" : "Выписка");		
	}

}
