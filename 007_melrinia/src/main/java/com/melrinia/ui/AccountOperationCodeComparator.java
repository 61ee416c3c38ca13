/*
 * Orders account operations by their code field, with nulls handled by DocField.compareNullable.
 * Both arguments are cast, so other types throw ClassCastException.
 */
package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

final class AccountOperationCodeComparator implements Comparator {

	public int compareByCode(AccountOperation oper1, AccountOperation oper2) {
		return DocField.compareNullable(oper1.zzzzzzzzzzzCode, oper2.zzzzzzzzzzzCode);
	}

	@Override
	public int compare(Object oper1, Object oper2) {
		return compareByCode((AccountOperation) oper1, (AccountOperation) oper2);
	}
}
