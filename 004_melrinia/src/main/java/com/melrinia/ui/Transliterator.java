package com.melrinia.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps Cyrillic capitals to Latin strings; each entry holds two variants, indexed by VARIANT_FIRST
 * and VARIANT_SECOND.
 */
public class Transliterator {

    /**
     * Only upper-case letters are keys; lower-case input is looked up by upper-casing it.
     */
    private static final Map<Character, String[]> CHAR_MAP = new HashMap<Character, String[]>();
    private static final int VARIANT_FIRST = 0;
    private static final int VARIANT_SECOND = 1;

    static {
        // А	A	A
        CHAR_MAP.put('\u0410', new String[] { "A", "A" });

        // Б	B	B
        CHAR_MAP.put('\u0411', new String[] { "B", "B" });

        // В	V	V
        CHAR_MAP.put('\u0412', new String[] { "V", "V" });

        // Г	G	G
        CHAR_MAP.put('\u0413', new String[] { "G", "G" });

        // Д	D	D
        CHAR_MAP.put('\u0414', new String[] { "D", "D" });

        // Е	E	E
        CHAR_MAP.put('\u0415', new String[] { "E", "E" });

        // Ё	E	E
        CHAR_MAP.put('\u0401', new String[] { "E", "E" });

        // Ж	ZH	ZH
        CHAR_MAP.put('\u0416', new String[] { "ZH", "ZH" });

        // З	Z	Z
        CHAR_MAP.put('\u0417', new String[] { "Z", "Z" });

        // И	I	I
        CHAR_MAP.put('\u0418', new String[] { "I", "I" });

        // Й	I	Y
        CHAR_MAP.put('\u0419', new String[] { "I", "Y" });

        // К	K	K
        CHAR_MAP.put('\u041A', new String[] { "K", "K" });

        // Л	L	L
        CHAR_MAP.put('\u041B', new String[] { "L", "L" });

        // М	M	M
        CHAR_MAP.put('\u041C', new String[] { "M", "M" });

        // Н	N	N
        CHAR_MAP.put('\u041D', new String[] { "N", "N" });

        // О	O	O
        CHAR_MAP.put('\u041E', new String[] { "O", "O" });

        // П	P	P
        CHAR_MAP.put('\u041F', new String[] { "P", "P" });

        // Р	R	R
        CHAR_MAP.put('\u0420', new String[] { "R", "R" });

        // С	S	S
        CHAR_MAP.put('\u0421', new String[] { "S", "S" });

        // Т	T	T
        CHAR_MAP.put('\u0422', new String[] { "T", "T" });

        // У	U	U
        CHAR_MAP.put('\u0423', new String[] { "U", "U" });

        // Ф	F	F
        CHAR_MAP.put('\u0424', new String[] { "F", "F" });

        // Х	KH	KH
        CHAR_MAP.put('\u0425', new String[] { "KH", "KH" });

        // Ц	TS	TS
        CHAR_MAP.put('\u0426', new String[] { "TS", "TS" });

        // Ч	CH	CH
        CHAR_MAP.put('\u0427', new String[] { "CH", "CH" });

        // Ш	SH	SH
        CHAR_MAP.put('\u0428', new String[] { "SH", "SH" });

        // Щ	SHCH	SHCH
        CHAR_MAP.put('\u0429', new String[] { "SHCH", "SHCH" });

        // Ъ	IE	''
        CHAR_MAP.put('\u042A', new String[] { "IE", "''" });

        // Ы	Y	Y
        CHAR_MAP.put('\u042B', new String[] { "Y", "Y" });

        // Ь	(пусто)	'
        CHAR_MAP.put('\u042C', new String[] { "", "'" });

        // Э	E	E
        CHAR_MAP.put('\u042D', new String[] { "E", "E" });

        // Ю	IU	YU
        CHAR_MAP.put('\u042E', new String[] { "IU", "YU" });

        // Я	IA	YA
        CHAR_MAP.put('\u042F', new String[] { "IA", "YA" });
    }

    private Transliterator() {
    }

    /**
     * Транслитерирует строку по второму варианту таблицы
     *
     * @param rus исходный текст
     * @return транслит текст
     */
    public static String transliterate(String rus) {
        return transliterateWith(rus, VARIANT_SECOND);
    }

    /**
     * Транслитерирует строку по первому варианту таблицы
     *
     * @param rus исходный текст
     * @return транслит текст
     */
    public static String transliterateAlt(String rus) {
        return transliterateWith(rus, VARIANT_FIRST);
    }

    /**
     * Null in gives null out; characters without a table entry, Latin letters and digits among
     * them, are copied unchanged.
     */
    private static String transliterateWith(String rus, int variant) {
        if (rus == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        // Output can be longer than input: in the second variant "Щи" becomes "Shchi", as only the
        // first letter of a multi-letter value keeps its case.
        for (char c : rus.toCharArray()) {
            String[] translits = CHAR_MAP.get(Character.toUpperCase(c));
            if (translits == null) {
                builder.append(c);
            } else {
                // A lower-case letter lowercases the whole value, so "щ" gives "shch" while "Щ"
                // gives "SHCH".
                if (Character.isLowerCase(c)) {
                    // In the first variant the soft sign maps to an empty string and drops out of
                    // the result.
                    builder.append(translits[variant].toLowerCase());
                } else {
                    builder.append(translits[variant]);
                }
            }
        }

        return builder.toString();
    }
}
