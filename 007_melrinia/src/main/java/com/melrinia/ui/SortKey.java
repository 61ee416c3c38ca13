package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

/**
 * One element of the statement sort setting: '+' sorts the field ascending, any other sign
 * descending. Field ids are the statement column codes (ND, OD, D, C, ...).
 */
final class SortKey implements Comparator {
	private final boolean ascending;
	private final String fieldId;

	SortKey(char order, String fieldId) {
		this.ascending = order == '+';
		this.fieldId = fieldId;
		// An unknown id fails when the setting is read, not while sorting.
		key(new AccountOperation());
	}

	public int compare(Object o1, Object o2) {
		int result;
		if ("NPP".equals(fieldId)) {
			String n1 = ((AccountOperation) o1).zzzzzzNumPartialPay;
			String n2 = ((AccountOperation) o2).zzzzzzNumPartialPay;
			// Compared as numbers, so "10" comes after "9".
			result = compareValues(n1 == null ? null : Integer.valueOf(n1), n2 == null ? null : Integer.valueOf(n2));
		} else {
			result = compareValues(key((AccountOperation) o1), key((AccountOperation) o2));
		}
		return ascending ? result : -result;
	}

	private Comparable key(AccountOperation o) {
		switch (fieldId) {
			case "ND": return o.documentNumber;
			case "OD": return o.date;
			case "D": return o.debit;
			case "C": return o.credit;
			case "OC": return o.operationCode;
			case "CA": return o.corrAcc;
			case "CN": return o.corrName;
			case "DD": return o.documentDate;
			// The account does not order operations of one statement.
			case "AC": return null;
			case "CI": return o.corrInn;
			case "CBN": return o.corrBankName;
			case "CBB": return o.corrBankBic;
			case "CBA": return o.corrBankAcc;
			case "CK": return o.chargeKbk;
			case "CODE": return o.zzzzzzzzzzzCode;
			case "RF": return o.rezField;
			case "NP": return o.paymentPurpose;
			case "REF": return o.paymentPurpose;
			case "NPP": return null;
			case "CODE_PURPOSE": return o.zzzzzzzzzzzzzzzCodePurpose;
			default:
				throw new RuntimeException("Не найден компаратор для поля с идентификатором: " + fieldId);
		}
	}

	/**
	 * Null comes before any value.
	 */
	static int compareValues(Comparable c1, Comparable c2) {
		if (c1 == c2) {
			return 0;
		} else if (c1 == null) {
			return -1;
		} else if (c2 == null) {
			return 1;
		}
		return c1.compareTo(c2);
	}
}
