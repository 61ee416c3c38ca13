/*
 * Reads and updates per-account tracking flags stored as Bank elements keyed by a BIC attribute,
 * each holding Account children with NUMBER, CURRENCY and TRACK attributes. isTracked reads a
 * flag, setTracked writes one, and mergeBanks adds banks and accounts found in another document as
 * tracked. All three work on the element passed in, and the modified flag records whether anything
 * was written, so the caller can decide whether to save.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.util.Enumeration;

public class BankAccountTracker {
	private XmlElement root;
	private boolean modified = false;

	public BankAccountTracker(XmlElement xml) {
		// Works on the given element itself (the profile's AccountManager), so changes go into its document.
		this.root = xml;
	}

	/**
	 * An unknown BIC reads as untracked. An account absent from the bank
	 * reads as untracked, and a TRACK value other than "true" (ignoring case) reads as false.
	 */
	public boolean isTracked(String sourceBic, String account, String currency) {
		// Finds the first Bank whose BIC attribute equals sourceBic; the BIC is placed unquoted
		// into the XmlElement selector.
		XmlElement bank = root.selectFirst("Bank[@BIC=" + sourceBic + "]");
		if (bank == null) {
			return false;
		}
		Enumeration elems = bank.getChildren("Account");
		while (elems.hasMoreElements()) {
			XmlElement elem = (XmlElement) elems.nextElement();
			String bankAccount = elem.getAttribute("NUMBER");
			String currencyValue = elem.getAttribute("CURRENCY");
			// account and currency must not be null, since equals is called on them; an Account
			// missing either attribute simply does not match.
			if (account.equals(bankAccount) && currency.equals(currencyValue)) {
				return new Boolean(elem.getAttribute("TRACK")).booleanValue();
			}
		}
		return false;
	}
	
	/**
	 * The bank for sourceBic must already exist, or getChildren is called on null; every Account
	 * matching number and currency is updated, not just the first.
	 */
	public void setTracked(String sourceBic, String account, String currency, boolean value) {
		XmlElement bank = root.selectFirst("Bank[@BIC=" + sourceBic + "]");
		Enumeration elems = bank.getChildren("Account");
		while (elems.hasMoreElements()) {
			XmlElement elem = (XmlElement) elems.nextElement();
			String bankAccount = elem.getAttribute("NUMBER");
			String currencyValue = elem.getAttribute("CURRENCY");
			if (account.equals(bankAccount) && currency.equals(currencyValue)) {
				// The flag is stored as the string "true" or "false", which isTracked parses back
				// through Boolean.
				elem.setAttribute("TRACK", (Object) Boolean.toString(value));
			}
		}
		// Set even when no account matched, so a call that changes nothing still marks the tree as
		// modified.
		modified = true;
	}
	
	/**
	 * Only direct children named Bank are merged; accounts already present keep their TRACK value,
	 * and only missing ones are added as tracked.
	 */
	public void mergeBanks(XmlElement documentRoot) {
		Enumeration banks = documentRoot.getChildren();
		while (banks.hasMoreElements())
		{
			XmlElement bank = (XmlElement) banks.nextElement();
			if (!bank.getName().equals("Bank")) continue;
			String bic = bank.getAttribute("BIC");
			XmlElement postBank = root.selectFirst("Bank[@BIC=" + bic + "]");
			if (postBank == null) {
				// An unknown BIC is copied as a new Bank, and every child of the incoming bank,
				// whatever its element name, becomes a tracked Account with its NUMBER and
				// CURRENCY.
				XmlElement txbank = new XmlElement("Bank");
				txbank.setAttribute("BIC", (Object) bic);				
				Enumeration accounts = bank.getChildren();
				while (accounts.hasMoreElements()) {
					XmlElement account = (XmlElement) accounts.nextElement();
					XmlElement otbank = new XmlElement("Account");
					otbank.setAttribute("TRACK", Boolean.TRUE);
	                otbank.setAttribute("NUMBER", (Object) account.getAttribute("NUMBER"));
	                otbank.setAttribute("CURRENCY", (Object) account.getAttribute("CURRENCY"));
	                txbank.addChild(otbank);
				}
				root.addChild(txbank);
				modified = true;
			} else {
				// For a known BIC each incoming account is matched by NUMBER and CURRENCY. If
				// 123/EUR exists with TRACK false and the input holds 123/EUR and 456/USD, 123/EUR
				// stays false and only 456/USD is appended as tracked.
				Enumeration accounts = bank.getChildren();
				while (accounts.hasMoreElements()) {
					XmlElement account = (XmlElement) accounts.nextElement();
					String acc = account.getAttribute("NUMBER");
					String cur = account.getAttribute("CURRENCY");
					boolean found = false;
					Enumeration accountsX = postBank.getChildren("Account");
					while (accountsX.hasMoreElements()) {
						XmlElement accX = (XmlElement) accountsX.nextElement();
						String accN = accX.getAttribute("NUMBER");
						String curN = accX.getAttribute("CURRENCY");
						// An incoming account without NUMBER or CURRENCY makes acc or cur null,
						// and calling equals on it throws.
						if (acc.equals(accN) && cur.equals(curN)) {
							found = true;
							break;
						}
					}
					if (!found) {
						XmlElement accNew = new XmlElement("Account");
						accNew.setAttribute("TRACK", Boolean.TRUE);
						accNew.setAttribute("NUMBER", (Object) account.getAttribute("NUMBER"));
						accNew.setAttribute("CURRENCY", (Object) account.getAttribute("CURRENCY"));
						postBank.addChild(accNew);
						modified = true;
					}
				}
			}
		}
	}

	/**
	 * Returns the live element, not a copy, so changes made through it also bypass the modified
	 * flag.
	 */
	public XmlElement getRoot() {
		return root;
	}

	public boolean isModified() {
		return modified;
	}
}
