/*
 * Package-wide string constants for the budget item extract: a path, short type codes, and field
 * names. Interface fields are implicitly static and final. Because the interface is
 * package-private, only this package sees them.
 */
package com.melrinia.util;

interface ExtractConstants {
	String EXTRACT_PATH = "doc/budget_item_extract";
	String TYPE_L = "L";
	String TYPE_AC = "AC";
	String TYPE_ACID = "ACID";
	String TYPE_CUR = "CUR";
	String TYPE_OD = "OD";
	String TYPE_VD = "VD";
	String TYPE_OC = "OC";
	String TYPE_ND = "ND";
	String TYPE_DD = "DD";
	String TYPE_CI = "CI";
	String TYPE_CN = "CN";
	String TYPE_CA = "CA";
	String TYPE_CBB = "CBB";
	String TYPE_CBA = "CBA";
	String TYPE_CBN = "CBN";
	String TYPE_D = "D";
	String TYPE_C = "C";
	String TYPE_RP = "RP";
	String TYPE_NP = "NP";
	String FIELD_OPERID = "OPERID";
	
	String TYPE_RF = "RF";
	String TYPE_UI = "UI";
	String TYPE_UN = "UN";
	String TYPE_UBB = "UBB";
	String TYPE_UBA = "UBA";
	String TYPE_UBN = "UBN";
	String FIELD_HASH = "HASH";
	
	String TYPE_BC = "BC";
	String TYPE_IE = "IE";
	String TYPE_IEP = "IEP";

	/**
	 * Lists 15 of the type codes. L, ACID, CUR, OD, VD, OC, CBA, C, RP, RF, UBA, IE and IEP are
	 * not included.
	 */
	String[] CODE_TYPES = { TYPE_AC, TYPE_ND, TYPE_DD, TYPE_BC, TYPE_CI,
			TYPE_CN, TYPE_CA, TYPE_CBB, TYPE_CBN, TYPE_D, TYPE_NP, TYPE_UI,
			TYPE_UN, TYPE_UBB, TYPE_UBN };

	/**
	 * Holds 15 names, the same count as CODE_TYPES.
	 */
	String[] FIELD_NAMES = { "CLN_ACCOUNT", "NUM_DOC", "DATE_DOC",
			"EXPENSE_ITEM", "RCPT_OKPO", "RCPT_NAME", "RCPT_ACCOUNT",
			"RCPT_BANK_MFO", "RCPT_BANK_NAME", "AMOUNT", "PAYMENT_DETAILS",
			"CLN_OKPO", "CLN_NAME", "CLN_BANK_MFO", "CLN_BANK_NAME" };

}
