package com.melrinia.ibank.export;

import com.melrinia.ui.CsvSeparator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;

/**
 * Some utilities
 */
public class ExportTextUtils {

    public static final String CHARSET_CP1251 = "Cp1251";

    public static final String LINE_SEPARATOR = "\r\n";

    private static final int SHORT_CARD_LENGTH = 13;
    private static final int PREFIX_LENGTH = 6;
    private static final int SUFFIX_LENGTH = 4;

    /**
     * Mask credit card number
     *
     * @param cardNumber credit card number
     * @return masked credit card number
     */
    public static String maskCardNumber(String cardNumber) {
        return maskCardNumber(cardNumber, PREFIX_LENGTH, SUFFIX_LENGTH, SHORT_CARD_LENGTH);
    }

    public static String maskCardNumber(String cardNumber, int prefixLength, int suffixLength, int reducedPrefixLength) {
        if (cardNumber == null) {
            return "";
        }

        cardNumber = cardNumber.replaceAll("\\s", "");
        // Numbers shorter than reducedPrefixLength, after whitespace is removed, come back
        // unmasked.
        if (cardNumber.length() < reducedPrefixLength) { // too short to be masked
            return cardNumber;
        } else {
            char[] mask = cardNumber.toCharArray();
            // Keeps the first prefixLength and last suffixLength characters; for example, 16
            // digits keep 6 and 4 and mask 6.
            Arrays.fill(mask, prefixLength, mask.length - suffixLength, '*'); // mask card number
            String maskCardNumber = String.valueOf(mask);

            // split maskCardNumber into blocks of 4 symbols (3 after the first block for 13-symbol numbers)
            int splitLength = maskCardNumber.length() == SHORT_CARD_LENGTH ? 3 : 4;
            // Splits after the first four characters, then every splitLength characters,
            // continuing from the last match through \G.
            String pattern = "(?<=^[\\d*]{4}|(?!^)\\G.{"+splitLength+"})";
            String[] cardParts = maskCardNumber.split(pattern);

            StringBuilder sb = new StringBuilder();

            if (cardParts.length > 0) {
                sb.append(cardParts[0]);
                for (int i = 1; i < cardParts.length; i++) {
                    sb.append(" ").append(cardParts[i]);
                }
            }
            return sb.toString();
        }
    }


    /**
     * Returns readable files size
     *
     * @param byt size in bytes
     * @return formatted size
     */
    public static String formatSize(float byt) {
        try {
            DecimalFormat df = new DecimalFormat();
            DecimalFormatSymbols dfSymbols = new DecimalFormatSymbols();
            dfSymbols.setDecimalSeparator('.');
            dfSymbols.setGroupingSeparator(' ');
            df.setDecimalFormatSymbols(dfSymbols);

            df.setMinimumIntegerDigits(1);
            df.setGroupingUsed(true);
            df.setMinimumFractionDigits(1);
            df.setMaximumFractionDigits(2);
            // Byte counts are shown without a fraction, for example 512 gives "512 Б"; 1536 gives
            // "1.5 КБ".
            if (byt < 1024)
               {
                df.setMaximumFractionDigits(0);
                return df.format(byt) + " Б";
            } else if (byt < (1024*1024)) {
                return df.format((byt / 1024)) + " КБ";
            } else {
                return df.format((byt / (1024*1024))) + " МБ";
            }
        } catch (Exception e) {
        }
        // Fallback if formatting throws; the exception is deliberately swallowed.
        return (byt) + " Б";
    }

    /**
     * Checks if string is empty or contains only spaces
     * @param str string for check
     * @return result of check
     */
	public static boolean isBlank(final String str) {
		if (str == null) {
			return true;
		}
		int strLen = str.length();
		if (strLen == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if ((!Character.isWhitespace(str.charAt(i)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if string is not empty and does not contain only spaces
	 *
	 * @param str string for check
	 * @return result of check
	 */
	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * Trims string, if string is null then return empty string
	 *
	 * @param str string to trim
	 * @return trimmed string or empty string, if string is null
	 */
	public static String trimToEmpty(String str) {
		return str == null ? "" : str.trim();
	}

	/**
	 * Returns empty string for nulls
	 *
	 * @param str string to check
	 * @return string.
	 */
	public static String nullToEmpty(String str) {
		return str == null ? "" : str;
	}


	/**
	 * Escapes string for CSV by doubling of quotes and encloses in qoute-symbols
	 *
	 * @param str string for escaping
	 * @param csvSeparator separator used in the CSV
	 * @return escaped string
	 */
	public static String escapeCsv(String str, CsvSeparator csvSeparator) {
		// Only values containing a line break, a quote or the separator are quoted.
		if (!(str.contains("\n") || str.contains("\r") || str.contains("\"") || str.contains(csvSeparator.getSymbol()))) {
			return str;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("\"");
		sb.append(str.replace("\"", "\"\""));
		sb.append("\"");
		return sb.toString();
	}

    public static String removeLineBreaks(String s) {
        if (s == null) {
            return null;
        }
        // A lone "\r" is left untouched.
        return s.replaceAll("\r\n|\n", " ");
    }
}
