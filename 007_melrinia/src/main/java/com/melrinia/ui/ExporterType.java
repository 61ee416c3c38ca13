package com.melrinia.ui;

/**
 * Тип сценария экспорта
 */
public enum ExporterType {
	/**
	 * Chooses which rates export scenario to run.
	 */
	BANK_CURRENCY_RATES, CURRENCY_RATES
}
