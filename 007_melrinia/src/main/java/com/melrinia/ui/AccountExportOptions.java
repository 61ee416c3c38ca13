package com.melrinia.ui;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

public class AccountExportOptions extends AbstractAccountService implements DocumentStatusSource{

	/**
	 * Включена ли настройка экспорта наименования клиента в выписке.
	 *
	 * @return true, если настройка включена.
	 */
	public boolean isComplete() {
		// Reads the option for exporting the client name; it is off when unset.
		return DocumentHistoryUtils.getBooleanSystemProperty(
				"statement.account.export_client_name", false);
	}

	/**
	 * Включена ли настройка экспорта номера операции в выписке.
	 */
	public boolean isValid() {
		// Reads the option for exporting the operation number; it is off when unset.
		return DocumentHistoryUtils.getBooleanSystemProperty(
				"statement.account.export_oper_id", false);
	}

	/**
	 * Returns the account currency, taken from the external account data for external requests and
	 * from the internal account otherwise.
	 */
	public String describeStatus(OpersExportInfo request) {
		if (request.isExternal()) {
			return getExtAccountInfo(request).toDefaultContentWithNames().getValue("CURRENCY");
		} else {
			return getAccountInfo(request).currency;
		}
	}

	public boolean isExpired(long id) {
		// The client counts only when its TYPE equals the string "5".
		return "5".equals(getClientInfo(id).get("TYPE"));
	}

	public String formatDate(long dateVariant) {
		return (String) getClientInfo(dateVariant).get("NAME");
	}

	/**
	 * Always false.
	 */
	public boolean isEmpty() {
		return false;
	}
}
