/*
 * Transliterates Cyrillic text into Latin letters from a table that holds two spellings per
 * letter; the two public methods differ only in which column they pick. Each character is looked
 * up by its upper-case form. A lower-case input letter gets its whole replacement lower-cased, and
 * unmapped characters, including Latin letters, digits and punctuation, are copied unchanged.
 */
package com.melrinia.text;

import java.util.HashMap;
import java.util.Map;

/**
 * Утилитный класс для транслитерации содержимого из кириллицы в латиницу.
 */
public class Transliterator
{
	/**
	 * Keys are upper-case letters only; index ICAO9303 of each array holds the first spelling and
	 * IMAGE_PATH the second.
	 */
	private static final Map<Character, String[]> TRANSLITERATE_MAP = new HashMap<Character, String[]>();

	private static final int ICAO9303 = 0;
	private static final int IMAGE_PATH = 1;

	static
	{
		TRANSLITERATE_MAP.put('А', new String[]{"A", "A"});
		TRANSLITERATE_MAP.put('Б', new String[]{"B", "B"});
		TRANSLITERATE_MAP.put('В', new String[]{"V", "V"});
		TRANSLITERATE_MAP.put('Г', new String[]{"G", "G"});
		TRANSLITERATE_MAP.put('Д', new String[]{"D", "D"});
		TRANSLITERATE_MAP.put('Е', new String[]{"E", "E"});
		TRANSLITERATE_MAP.put('Ё', new String[]{"E", "E"});
		TRANSLITERATE_MAP.put('Ж', new String[]{"ZH", "ZH"});
		TRANSLITERATE_MAP.put('З', new String[]{"Z", "Z"});
		TRANSLITERATE_MAP.put('И', new String[]{"I", "I"});
		// The columns differ only for Й, Ъ, Ь, Ю and Я; for example "Юля" gives "IUlia" from
		// column 0 and "YUlya" from column 1.
		TRANSLITERATE_MAP.put('Й', new String[]{"I", "Y"});
		TRANSLITERATE_MAP.put('К', new String[]{"K", "K"});
		TRANSLITERATE_MAP.put('Л', new String[]{"L", "L"});
		TRANSLITERATE_MAP.put('М', new String[]{"M", "M"});
		TRANSLITERATE_MAP.put('Н', new String[]{"N", "N"});
		TRANSLITERATE_MAP.put('О', new String[]{"O", "O"});
		TRANSLITERATE_MAP.put('П', new String[]{"P", "P"});
		TRANSLITERATE_MAP.put('Р', new String[]{"R", "R"});
		TRANSLITERATE_MAP.put('С', new String[]{"S", "S"});
		TRANSLITERATE_MAP.put('Т', new String[]{"T", "T"});
		TRANSLITERATE_MAP.put('У', new String[]{"U", "U"});
		TRANSLITERATE_MAP.put('Ф', new String[]{"F", "F"});
		TRANSLITERATE_MAP.put('Х', new String[]{"KH", "KH"});
		TRANSLITERATE_MAP.put('Ц', new String[]{"TS", "TS"});
		TRANSLITERATE_MAP.put('Ч', new String[]{"CH", "CH"});
		TRANSLITERATE_MAP.put('Ш', new String[]{"SH", "SH"});
		TRANSLITERATE_MAP.put('Щ', new String[]{"SHCH", "SHCH"});
		TRANSLITERATE_MAP.put('Ъ', new String[]{"IE", "''"});
		TRANSLITERATE_MAP.put('Ы', new String[]{"Y", "Y"});
		// In column 0, Ь maps to an empty string, so it vanishes from the output, while column 1
		// writes apostrophes for both hard and soft signs.
		TRANSLITERATE_MAP.put('Ь', new String[]{"", "'"});
		TRANSLITERATE_MAP.put('Э', new String[]{"E", "E"});
		TRANSLITERATE_MAP.put('Ю', new String[]{"IU", "YU"});
		TRANSLITERATE_MAP.put('Я', new String[]{"IA", "YA"});
	}


	/**
	 * Only static methods are used, so no instance can be created.
	 */
	private Transliterator()
	{
	}

	public static String transliterateImagePath(final String input)
	{
		return transliterate(input, IMAGE_PATH);
	}

	public static String transliterateByIcao9303(final String input)
	{
		return transliterate(input, ICAO9303);
	}

	private static String transliterate(final String input, final int templateNum)
	{
		if (input == null)
		{
			return null;
		}

		final StringBuilder result = new StringBuilder();

		// A null input returns null, and an empty input gives an empty string.
		for (final char symbol : input.toCharArray())
		{
			final String[] transliteratedEquivalent = TRANSLITERATE_MAP.get(Character.toUpperCase(symbol));
			if (transliteratedEquivalent == null)
				result.append(symbol);
			else
			{
				// Case comes from the source character alone, so "Жук" gives "ZHuk": the
				// upper-case Ж keeps its full upper-case "ZH".
				if (Character.isLowerCase(symbol))
					result.append(transliteratedEquivalent[templateNum].toLowerCase());
				else
					result.append(transliteratedEquivalent[templateNum]);
			}
		}

		return result.toString();
	}
}
