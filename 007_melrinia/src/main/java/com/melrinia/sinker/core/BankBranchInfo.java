/*
 * Holds one bank branch record: bank code, address, full, short and English names, and a numeric
 * branch id, with a comma-separated name=value toString for logs.
 */
package com.melrinia.sinker.core;

public class BankBranchInfo {

	/**
	 * БИК
	 */
	public String bik;

	/**
	 * Адрес
	 */
	public String address;

	/**
	 * Наименование
	 */
	public String name;

	/**
	 * Краткое наименование
	 */
	public String shortName;

	/**
	 * Наименование на англ. языке
	 */
	public String engName;

	/**
	 * Идентификатор записи
	 */
	public long branchId;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("bik=").append(this.bik);
		sb.append(", address=").append(this.address);
		sb.append(", name=").append(this.name);
		sb.append(", shortName=").append(this.shortName);
		sb.append(", engName=").append(this.engName);
		sb.append(", branchId=").append(this.branchId);
		return sb.toString();
	}
}
