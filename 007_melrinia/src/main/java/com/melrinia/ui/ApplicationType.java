package com.melrinia.ui;

/**
 * 		Перечисление доступных типов заявлений
 */
public enum ApplicationType {
	/**
	 * Codes are looked up by valueOf(int) and must stay unique; a duplicate would make the later
	 * constant unreachable.
	 */
	CONFIRMATION_OF_FUND_INVESTMENT_ON_DEPOSIT(0, "Подтверждение о размещении средств в депозит"),
	APPLICATION_FOR_MINIMUM_BALANCE(1, "Заявление на неснижаемый остаток");
	
	private int code;
	private String title;
	
	/**
	 * конструктор
	 * @param code код типа заявления
	 * @param title наименование типа заявления
	 */
	private ApplicationType(int code, String title) {
		this.code = code;
		this.title = title;
	}
	
	/**
	 * Получить код типа заявления
	 * @return код типа заявления
	 */
	public int getCode() {
		return code;
	}
	
	/**
	 * Получить наименование типа заявления
	 * @return наименование типа заявления
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * Получить наименование типа заявления
	 * @return наименование типа заявления
	 */
	public String toString() {
		// Returns the title rather than the constant name, so the built-in valueOf(String) cannot
		// read this back.
		return title;
	}
	
	/**
	 * get enum type element
	 * @param code - code of element
	 * @return enum type element
	 */
	public static ApplicationType valueOf(int code) {
		for (ApplicationType ev : ApplicationType.values()) {
			if (ev.getCode() == code)
				return ev;
		}
		throw new IllegalArgumentException("Неизвестный код вида документа: " + code);
	}
}
