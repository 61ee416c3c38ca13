/*
 * Turns Russian number words into their Ukrainian forms with a fixed lookup table. It hooks into
 * the inherited speller by overriding its localize method. Both constructors pass their argument,
 * a BigInteger or a numeral string, straight to the parent. localize answers only from the static
 * table, which is filled once when the class loads.
 */
package com.melrinia.util;

import java.math.BigInteger;
import java.util.HashMap;

public class UkrainianNumeralFixer extends RussianNumberSpeller {
	/**
	 * Untyped map shared by all instances, written only in the static block below and read in
	 * localize. Most keys and values end in a space, while "ноль" and "нуль" do not.
	 */
	private static HashMap REPLACEMENTS = new HashMap();
	
	static {
		REPLACEMENTS.put("ноль", "нуль");
		REPLACEMENTS.put("двести ", "двісті ");
		REPLACEMENTS.put("четыреста ", "чотириста ");
		REPLACEMENTS.put("пятьсот ", "п'ятсот ");
		REPLACEMENTS.put("шестьсот ", "шістсот ");
		REPLACEMENTS.put("семьсот ", "сімсот ");
		REPLACEMENTS.put("восемьсот ", "вісімсот ");
		REPLACEMENTS.put("девятьсот ", "дев'ятсот ");
		REPLACEMENTS.put("двадцать ", "двадцять ");
		REPLACEMENTS.put("тридцать ", "тридцять ");
		REPLACEMENTS.put("пятьдесят ", "п'ятдесят ");
		REPLACEMENTS.put("шестьдесят ", "шістдесят ");
		REPLACEMENTS.put("семьдесят ", "сімдесят ");
		REPLACEMENTS.put("восемьдесят ", "вісімдесят ");
		REPLACEMENTS.put("девяносто ", "дев'яносто ");
		REPLACEMENTS.put("одиннадцать ", "одинадцять ");
		REPLACEMENTS.put("двенадцать ", "дванадцять ");
		REPLACEMENTS.put("тринадцать ", "тринадцять ");
		REPLACEMENTS.put("четырнадцать ", "чотирнадцять ");
		REPLACEMENTS.put("пятнадцать ", "п'ятнадцять ");
		REPLACEMENTS.put("шестнадцать ", "шістнадцять ");
		REPLACEMENTS.put("семнадцать ", "сімнадцять ");
		REPLACEMENTS.put("восемнадцать ", "вісімнадцять ");
		REPLACEMENTS.put("девятнадцать ", "дев'ятнадцять ");
		// Forms such as "две " and "двенадцать " are separate keys, and lookup needs an exact key,
		// so a shorter key never matches part of a longer word.
		REPLACEMENTS.put("две ", "дві ");
		REPLACEMENTS.put("четыре ", "чотири ");
		REPLACEMENTS.put("пять ", "п'ять ");
		REPLACEMENTS.put("шесть ", "шість ");
		REPLACEMENTS.put("семь ", "сім ");
		REPLACEMENTS.put("восемь ", "вісім ");
		REPLACEMENTS.put("девять ", "дев'ять ");
		REPLACEMENTS.put("тысяч ", "тисяч ");
		REPLACEMENTS.put("тысяча ", "тисяча ");
		REPLACEMENTS.put("тысячи ", "тисячі ");
		REPLACEMENTS.put("миллионов ", "мільйонів ");
		REPLACEMENTS.put("миллион ", "мільйон ");
		REPLACEMENTS.put("миллиона ", "мільйона ");
		REPLACEMENTS.put("миллиардов ", "мільярдів ");
		REPLACEMENTS.put("миллиард ", "мільярд ");
		REPLACEMENTS.put("миллиарда ", "мільярда ");
		REPLACEMENTS.put("триллионов ", "трильйонів ");
		REPLACEMENTS.put("триллион ", "трильйон ");
		REPLACEMENTS.put("триллиона ", "трильйона ");
	}

	public UkrainianNumeralFixer(BigInteger number) {
		super(number);
	}

	public UkrainianNumeralFixer(String numeral) {
		super(numeral);
	}

	@Override
	protected String localize(String original) {
		// A word missing from the table, or given without the trailing space its key carries,
		// returns null. The cast is needed because the map is untyped.
		return (String)REPLACEMENTS.get(original);
	}
}
