/*
 * Gives each client field two string keys. The online key always equals the constant's name. The
 * offline key is either that same name or a dotted name with a ContactInfo or SalaryProject
 * prefix, whose last part can differ. For example, ENG_CITY has online key "ENG_CITY" and offline
 * key "ContactInfo.CITY_LATIN".
 */
package com.melrinia.imp.core.utils;

public enum ClientFieldKey {
	ADDRESS("ADDRESS", "ContactInfo.ADDR"),
	ALLOW_CHANGE_CARD_TYPE("ALLOW_CHANGE_CARD_TYPE", "SalaryProject.ALLOW_CHANGE_CARD_TYPE"),
	BANK_FEE("BANK_FEE", "SalaryProject.BANK_FEE"),
	BRANCH_ID("BRANCH_ID", "SalaryProject.BRANCH_ID"),
	COUNTRY_CODE("COUNTRY_CODE", "ContactInfo.COUNTRY_CODE"),
	ENG_ADDRESS("ENG_ADDRESS", "ContactInfo.ADDR_LATIN"),
	ENG_CITY("ENG_CITY", "ContactInfo.CITY_LATIN"),
	ENG_COUNTRY("ENG_COUNTRY", "ContactInfo.COUNTRY_LATIN"),
	FACT_ADDRESS("FACT_ADDRESS", "ContactInfo.FACT_ADDR"),
	FEE_TYPE("FEE_TYPE", "SalaryProject.FEE_TYPE"),
	FIRST_NAME("FIRST_NAME", "FIRST_NAME"),
	GOS_REG_DATE("GOS_REG_DATE", "GOS_REG_DATE"),
	INN("INN", "INN"),
	KPP_ADDON("KPP_ADDON", "KPP_ADDON"),
	KPP("KPP", "KPP"),
	LAST_NAME("LAST_NAME", "LAST_NAME"),
	MIDDLE_NAME("MIDDLE_NAME", "MIDDLE_NAME"),
	NONRES_TRANSIT_ACC("NONRES_TRANSIT_ACC", "SalaryProject.NONRES_TRANSIT_ACC"),
	OGRN("OGRN", "OGRN"),
	OGRN_DATE("OGRN_DATE", "OGRN_DATE"),
	OKPO("OKPO", "OKPO"),
	PRODUCT_TRANSIT_ACC("PRODUCT_TRANSIT_ACC", "SalaryProject.PRODUCT_TRANSIT_ACC"),
	REQUIRE_RECEIVE_ADDRESS("REQUIRE_RECEIVE_ADDRESS", "SalaryProject.REQUIRE_RECEIVE_ADDRESS"),
	REQUIRE_SETTLEMENT_DOCS("REQUIRE_SETTLEMENT_DOCS", "SalaryProject.REQUIRE_SETTLEMENT_DOCS"),
	TYPE("TYPE", "TYPE");

	/**
	 * These keys are set only in the constructor and are read through the final getters.
	 */
	private String onlineKey;
	private String offlineKey;

	private ClientFieldKey(String onlineKey, String offlineKey) {
		this.onlineKey = onlineKey;
		this.offlineKey = offlineKey;
	}

	public final String getOnlineKey() {
		return onlineKey;
	}

	public final String getOfflineKey() {
		return offlineKey;
	}


}
