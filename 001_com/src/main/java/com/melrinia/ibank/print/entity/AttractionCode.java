/*
 * Maps a storage-term description, in Russian or English, to its one-character attraction code.
 * getCodeByTerm scans all constants in declaration order and returns the code of the first whose
 * description matches, or throws when none does.
 */
package com.melrinia.ibank.print.entity;

public enum AttractionCode {

	/**
	 * No constant carries code 5, so getCodeByTerm can never return "5".
	 */
	ATTRACTION_CODE_0("0", "0 - до 30 дней", "0 - up to 30 days"),
	ATTRACTION_CODE_1("1", "1 - от 31 до 90 дней", "1 - from 31 till 90 days"),
	ATTRACTION_CODE_2("2", "2 - от 91 до 180 дней", "2 - from 91 till 180 days"),
	ATTRACTION_CODE_3("3", "3 - от 181 дня до 1 года", "3 - from 181 day till 1 year"),
	ATTRACTION_CODE_4("4", "4 - от 1 года до 3 лет", "4 - from 1 till 3 years"),
	ATTRACTION_CODE_6("6", "6 - до востребования", "6 - on demand"),
	ATTRACTION_CODE_7("7", "7 - от 3 лет до 5 лет", "7 - from 3 till 5 years"),
	ATTRACTION_CODE_8("8", "8 - от 5 лет до 10 лет", "8 - from 5 till 10 years"),
	ATTRACTION_CODE_9("9", "9 - свыше 10 лет", "9 - over 10 years");

	private final String code;
	private final String description;
	private final String descriptionEn;

	private AttractionCode(String code, String description, String descriptionEn) {
		this.code = code;
		this.description = description;
		this.descriptionEn = descriptionEn;
	}

	public static String getCodeByTerm(String term) {
		for (AttractionCode ac : values()) {
			// Both comparisons ignore case, so "6 - ON DEMAND" yields "6". A null term matches
			// nothing, because equalsIgnoreCase returns false for null, and ends in the exception.
			if (ac.description.equalsIgnoreCase(term) || ac.descriptionEn.equalsIgnoreCase(term))
				return ac.code;
		}
		throw new IllegalArgumentException("Неизвестное описание кода срока привлечения: " + term);
	}

}
