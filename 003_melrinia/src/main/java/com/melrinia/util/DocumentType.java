/*
 * Describes a document type from an XML element: the trimmed text of each named child becomes a
 * VariableReference, or null when the child is missing or blank. The check_* children hold
 * comma-separated lists. The has* methods test those references for null, format* resolves them
 * against a DocumentData, and get* returns the variable names. format* and get* dereference the
 * field directly, so for an absent field they throw NullPointerException; callers check the
 * matching has* first.
 */
package com.melrinia.util;

import java.util.StringTokenizer;

import com.melrinia.document.DocumentData;

public class DocumentType {

	private VariableReference date;
	private VariableReference number;
	private VariableReference bic;
	private VariableReference account;
	private VariableReference amount;
	private VariableReference currency;
	private VariableReference bankName;
	private VariableReference bankEngName;
	private VariableReference cardNum;
	private VariableReference okpo;
	private VariableReference cardType;
	private VariableReference hasAttachmentsSupport;
	private VariableReference[] checkBics;
	private VariableReference[] checkAccounts;
	private VariableReference[] checkCurrencies;
	/**
	 * Kept so getField can read any child by name, including children that are not parsed into
	 * fields.
	 */
	private XmlElement meta;

	public DocumentType(XmlElement element) {
		meta = element;
		date = parseField(element.getChild("date"));
		number = parseField(element.getChild("number"));
		bic = parseField(element.getChild("bic"));
		account = parseField(element.getChild("account"));
		amount = parseField(element.getChild("amount"));
		currency = parseField(element.getChild("currency"));
		bankName = parseField(element.getChild("bankname"));
		bankEngName = parseField(element.getChild("bankengname"));
		cardNum = parseField(element.getChild("cardnum"));
		okpo = parseField(element.getChild("okpo"));
		cardType = parseField(element.getChild("cardtype"));
		hasAttachmentsSupport = parseField(element.getChild("hasAttachmentsSupport"));
		checkBics = parseFieldList(element.getChild("check_bics"));
		checkAccounts = parseFieldList(element.getChild("check_accounts"));
		checkCurrencies = parseFieldList(element.getChild("check_currencies"));
	}

	public boolean hasAccount() {
		return account != null;
	}

	public boolean hasAmount() {
		return amount != null;
	}

	public boolean hasBic() {
		return bic != null;
	}

	public boolean hasCurrency() {
		return currency != null;
	}

	public boolean hasDate() {
		return date != null;
	}

	public boolean hasNumber() {
		return number != null;
	}

	public boolean hasBankName() {
		return bankName != null;
	}

	public boolean hasBankEngName() {
		return bankEngName != null;
	}

	public boolean hasCardNum() {
		return cardNum != null;
	}

	public boolean hasOkpo() {
		return okpo != null;
	}

	public boolean hasCardType() {
		return cardType != null;
	}

	public boolean hasCheckBics() {
		return checkBics != null;
	}

	public boolean hasCheckAccounts() {
		return checkAccounts != null;
	}

	public boolean hasCheckCurrencies() {
		return checkCurrencies != null;
	}

	public boolean isAttachmentsSupported() {
		// The value must equal exactly "true", case-sensitive; any other value, or an absent
		// child, means no support.
		return hasAttachmentsSupport != null && "true".equals(hasAttachmentsSupport.value);
	}

	/** A type that declares account checks (check_accounts) may be hidden from logins without rights on the account. */
	public boolean isRestrictable() {
		return hasCheckAccounts();
	}

	public boolean usesAccounts() {
		// All three references must be present; if any one is missing, the result is false.
		return hasBic() && hasAccount() && hasCurrency();
	}

	/**
	 * The three parts of the key Handler.getUnallowedAccounts holds an account under: BIC, number,
	 * currency.
	 */
	public String getAccountPart1(DocumentData data) {
		return formatBic(data);
	}

	public String getAccountPart2(DocumentData data) {
		return formatAccount(data);
	}

	public String getAccountPart3(DocumentData data) {
		return formatCurrency(data);
	}

	/** Text of the meta element's child of that name (e.g. NUM_DOC, the numbered field), or null. */
	public String getField(String name) {
		return meta.getChildValue(name);
	}

	/**
	 * For example, an account reference with no account child in the XML throws here instead of
	 * returning null.
	 */
	public String formatAccount(DocumentData data) {
		return account.resolve(data);
	}

	public String formatAmount(DocumentData data) {
		return amount.resolve(data);
	}

	public String formatBic(DocumentData data) {
		return bic.resolve(data);
	}

	public String formatCurrency(DocumentData data) {
		return currency.resolve(data);
	}

	public String formatDate(DocumentData data) {
		return date.resolve(data);
	}

	public String formatNumber(DocumentData data) {
		return number.resolve(data);
	}

	public String formatBankName(DocumentData data) {
		return bankName.resolve(data);
	}

	public String formatBankEngName(DocumentData data) {
		return bankEngName.resolve(data);
	}

	public String formatCardNum(DocumentData data) {
		return cardNum.resolve(data);
	}

	public String formatOkpo(DocumentData data) {
		return okpo.resolve(data);
	}

	public String formatCardType(DocumentData data) {
		return cardType.resolve(data);
	}

	public String[] formatCheckBics(DocumentData data) {
		// The result runs parallel to checkBics, in the same index order as the tokens in the XML
		// text.
		String[] res = new String[checkBics.length];
		for (int i = 0; i < checkBics.length; i++) {
			res[i] = checkBics[i].resolve(data);
		}
		return res;
	}

	public String[] formatCheckAccounts(DocumentData data) {
		String[] res = new String[checkAccounts.length];
		for (int i = 0; i < checkAccounts.length; i++) {
			res[i] = checkAccounts[i].resolve(data);
		}
		return res;
	}

	public String[] formatCheckCurrencies(DocumentData data) {
		String[] res = new String[checkCurrencies.length];
		for (int i = 0; i < checkCurrencies.length; i++) {
			res[i] = checkCurrencies[i].resolve(data);
		}
		return res;
	}

	private VariableReference parseField(XmlElement element) {
		if (element == null) {
			return null;
		}

		String text = element.getText();
		if (text == null) {
			return null;
		}

		// Trimming first means a child holding only whitespace counts as absent, like a missing
		// one.
		text = text.trim();
		if (text.length() == 0) {
			return null;
		}

		return new VariableReference(text);
	}

	private VariableReference[] parseFieldList(XmlElement element) {
		if (element == null) {
			return null;
		}

		String text = element.getText();
		if (text == null) {
			return null;
		}

		text = text.trim();
		if (text.length() == 0) {
			return null;
		}

		// StringTokenizer skips empty tokens, so "a,,b" gives two references, and a text of only
		// commas gives an empty array, not null, which still makes hasCheck* true. Tokens are not
		// trimmed, so "a, b" keeps the leading space in " b".
		StringTokenizer tok = new StringTokenizer(text, ",");
		VariableReference[] res = new VariableReference[tok.countTokens()];
		int i = 0;
		while (tok.hasMoreTokens()) {
			res[i++] = new VariableReference(tok.nextToken());
		}
		return res;
	}

	public String getDate() {
		// Returns the referenced variable's name, not its value; use formatDate for the value
		// resolved from a document.
		return date.getVariableName();
	}

	public String getNumber() {
		return number.getVariableName();
	}

	public String getBic() {
		return bic.getVariableName();
	}

	public String getAccount() {
		return account.getVariableName();
	}

	public String getAmount() {
		return amount.getVariableName();
	}

	public String getCurrency() {
		return currency.getVariableName();
	}

	public String getBankName() {
		return bankName.getVariableName();
	}

	public String getBankEngName() {
		return bankEngName.getVariableName();
	}

	public String getCardNum() {
		return cardNum.getVariableName();
	}

	public String getOkpo() {
		return okpo.getVariableName();
	}

	public String getCardType() {
		return cardType.getVariableName();
	}

	public String[] getCheckBics() {
		// Unlike formatCheckBics, this needs no document and returns only the names, in list
		// order.
		String[] res = new String[checkBics.length];
		for (int i = 0; i < checkBics.length; i++) {
			res[i] = checkBics[i].getVariableName();
		}
		return res;
	}

	public String[] getCheckAccounts() {
		String[] res = new String[checkAccounts.length];
		for (int i = 0; i < checkAccounts.length; i++) {
			res[i] = checkAccounts[i].getVariableName();
		}
		return res;
	}

	public String[] getCheckCurrencies() {
		String[] res = new String[checkCurrencies.length];
		for (int i = 0; i < checkCurrencies.length; i++) {
			res[i] = checkCurrencies[i].getVariableName();
		}
		return res;
	}
}
