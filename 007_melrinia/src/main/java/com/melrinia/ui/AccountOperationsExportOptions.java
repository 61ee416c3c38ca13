package com.melrinia.ui;

/**
 * Options of the operations list export: the operations are read through extractOperations.
 */
public class AccountOperationsExportOptions extends AbstractAccountService implements ExportSettings {

	/**
	 * Only a bank correspondent (client TYPE "5") gets the REZ_FIELD.
	 */
	public boolean hasRezField(long accountId) {
		return "5".equals(getClientInfo(accountId).get("TYPE"));
	}
}
