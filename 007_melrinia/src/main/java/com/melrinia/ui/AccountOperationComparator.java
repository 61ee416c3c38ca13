/*
 * Orders AccountOperation objects by their corrBankBic field alone, through
 * DocField.compareNullable; the untyped compare casts both arguments, so any other type raises
 * ClassCastException.
 */
package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

final class AccountOperationComparator implements Comparator
{
	public int compareOperations(AccountOperation left, AccountOperation right)
	{
		return DocField.compareNullable(left.corrBankBic, right.corrBankBic);
	}

	public int compare(Object left, Object right)
	{
		return compareOperations((AccountOperation) left, (AccountOperation) right);
	}
}
