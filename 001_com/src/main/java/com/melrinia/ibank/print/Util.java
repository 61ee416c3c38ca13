package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.util.VerbalNumber;
import com.melrinia.util.VerbalNumber_en;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Util {

	/**
	 * Charset name used for text output by this package.
	 */
	public static final String ENCODING = "Cp1251";
	public static final String NEW_LINE_SEPARATOR = "\n";
	public static final String SPACE_SEPARATOR = " ";
	/**
	 * Form names may be given with or without the "doc/" prefix; isFormLocalized strips it before
	 * looking here.
	 */
	private static final List<String> LOCALIZED_FORMS = Arrays.asList(
			"currency_payment",
			"interbank_currency_payment",
			"currency_purchase",
			"currency_sale",
			"currency_convert",
			"enclosure",
			"certificate"
			);

	private static final int CARD_NUM_LENGTH_MASK_START = 13;
	private static final int CARD_NUM_FIRST_OPEN = 6;
	private static final int CARD_NUM_LAST_OPEN = 4;

	public static String maskCardNumber(String cardNumber) {
		return maskCardNumber(cardNumber, CARD_NUM_FIRST_OPEN, CARD_NUM_LAST_OPEN, CARD_NUM_LENGTH_MASK_START);
	}

	/**
	 * Whitespace is removed first; numbers shorter than lengthMaskStart come back unmasked. Longer
	 * ones keep firstOpen leading and lastOpen trailing digits, and the rest become '*'.
	 */
	public static String maskCardNumber(String cardNumber, int firstOpen, int lastOpen, int lengthMaskStart) {
		if (cardNumber == null) {
			return "";
		}

		cardNumber = cardNumber.replaceAll("\\s", "");

		if (cardNumber.length() < lengthMaskStart) {
			return cardNumber;
		}

		char[] arrMaskedCardNum = cardNumber.toCharArray();
		Arrays.fill(arrMaskedCardNum, firstOpen, arrMaskedCardNum.length - lastOpen, '*');

		String strMaskedCardNum = String.valueOf(arrMaskedCardNum);

		// The split always uses the default constants, not the arguments: the first group has 4
		// characters, then groups of 3 for a 13-character number and 4 otherwise. A 16-digit
		// "1234567890123456" becomes "1234 56** **** 3456".
		String[] arrMasks = strMaskedCardNum.split(
				"(?<=^[\\d*]{" + CARD_NUM_LAST_OPEN + "}|(?!^)\\G.{" + (strMaskedCardNum.length() == CARD_NUM_LENGTH_MASK_START ? 3 : 4) + "})");

		StringBuilder sb = new StringBuilder();

		if (arrMasks.length > 0) {
			sb.append(arrMasks[0]);

			for (int i = 1; i < arrMasks.length; i++) {
				sb.append(" ").append(arrMasks[i]);
			}
		}

		return sb.toString();
	}

	/**
	 * Sizes under 1024 are shown as whole bytes; otherwise KB or MB with 1 to 2 decimals, '.' as
	 * decimal separator and a space for grouping, e.g. 1536 gives "1.5 КБ".
	 */
	public static String convertFileSize(float size) {
		float bytesPerMb = 1024 * 1024;
		float bytesPerKb = 1024;
		try {
			DecimalFormat df = new DecimalFormat();

			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			symbols.setDecimalSeparator('.');
			symbols.setGroupingSeparator(' ');
			df.setDecimalFormatSymbols(symbols);

			df.setMinimumIntegerDigits(1);
			df.setGroupingUsed(true);
			df.setMinimumFractionDigits(1);
			df.setMaximumFractionDigits(2);
			if (size < bytesPerKb) {
				df.setMaximumFractionDigits(0);
				return df.format(size) + " Б";
			}
			if (size < bytesPerMb) {
				return df.format(size / bytesPerKb) + " КБ";
			} else {
				return df.format(size / bytesPerMb) + " МБ";
			}
		} catch (Exception e) {
			return size + " Б";
		}
	}

	/**
	 * Unlike isEmpty, this checks Character.isWhitespace rather than trim(), so the two can differ
	 * on some characters.
	 */
	public static boolean isBlank(String str) {
		int length;
		if ((str == null) || ((length = str.length()) == 0)) {
			return true;
		}

		for (int i = 0; i < length; i++) {
			if (Character.isWhitespace(str.charAt(i)) == false) {
				return false;
			}
		}

		return true;
	}

	public static boolean isNotBlank(String str) {
		return isBlank(str) == false;
	}

	public static boolean isEmpty(String str) {
		return (str == null || str.trim().isEmpty());
	}

	public static boolean isNotEmpty(String str) {
		return isEmpty(str) == false;
	}

	public static String trimToEmpty(String str) {
		if (str == null) {
			return "";
		}
		return str.trim();
	}

	public static String defaultString(String str) {
		if (str == null) {
			return "";
		}
		return str;
	}

	public static String defaultIfEmpty(String str, String defaultStr) {
		if (isEmpty(str)) {
			return defaultStr;
		}
		return str;
	}

	/**
	 * Null and whitespace-only entries are skipped entirely, so no doubled delimiters appear.
	 */
	public static String join(List<String> strList, String delimiter) {
		StringBuilder sb = new StringBuilder();
		for (String str : strList) {
			if (isEmpty(str)) {
				continue;
			}
			if (sb.length() != 0) {
				sb.append(delimiter);
			}
			sb.append(str);
		}

		return sb.toString();
	}

	public static String maskPhoneNumber(String phoneNumber) {
		// Mobile numbers of 11 digits starting "79" show only the last four digits: "79123456789"
		// gives "7 (***) ***-67-89". Other numbers longer than 5 keep the first character and last
		// four. A null number throws.
		if (phoneNumber.startsWith("79") && phoneNumber.length() == 11) {
			return MessageFormat.format("7 (***) ***-{0}-{1}", phoneNumber.substring(7, 9), phoneNumber.substring(9, 11));
		} else if (	phoneNumber.length() > 5) {
			char[] arrMaskedRussianPhoneNum = phoneNumber.toCharArray();
			Arrays.fill(arrMaskedRussianPhoneNum, 1, phoneNumber.length() - 4, '*');

			return new String(arrMaskedRussianPhoneNum);
		}

		return phoneNumber;
	}

	private static final String RUSSIAN_PHONE_NUMBER_FORMAT = "7 (***) ***-{0}-{1}";

	/**
	 * Перевод числа в текст (словами)
	 */
	public static String amountToRuVerbal(BigDecimal amount, boolean isForceCoins) {
		return amountToVerbal(amount, isForceCoins, "ru");
	}
	
	/**
	 * Перевод числа в текст (словами)
	 */
	public static String amountToEnVerbal(BigDecimal amount, boolean isForceCoins) {
		return amountToVerbal(amount, isForceCoins, "en");
	}

	/**
	 * Перевод суммы в текст (словами)
	 * 
	 * @param exportService -
	 *            сервис получения названий валют
	 * 
	 * @param sVal -
	 *            сумма
	 * 
	 * @param iso -
	 *            код валюты
	 * 
	 * @param isForceCoins -
	 *            когда true, выводит дробную часть и в случае ее отсутствия
	 * 		  
	 * @return текст
	 */
	public static String sumToVerbalByCurrency(IExportService exportService, BigDecimal sVal, String iso, boolean isForceCoins) {
		if (null == iso) {
			return null;
		}
		// Both the RUR and RUB codes take the ruble wording; any other code uses the currency
		// names from exportService.
		if ("RUR".equals(iso)||"RUB".equals(iso)) {
			return rurSum2Verbal(sVal, isForceCoins);
		} else{
			return currencySum2Verbal(exportService, sVal, iso, isForceCoins);
		}
	}
	
	/**
	 * Перевод суммы в текст (словами)
	 * 
	 * @param exportService -
	 *            сервис получения названий валют
	 * 
	 * @param sVal -
	 *            сумма
	 * 
	 * @param iso -
	 *            код валюты
	 * 
	 * @param isForceCoins -
	 *            когда true, выводит дробную часть и в случае ее отсутствия
	 * 
	 * @param loc -
	 *            локаль
	 * 		  
	 * @return текст
	 */
	public static String sumToVerbalByCurrency(IExportService exportService, BigDecimal sVal, String iso, boolean isForceCoins, Locale loc) {
		// For Locale.US, English words are followed by the raw ISO code, and exportService is not
		// used.
		if (Locale.US.equals(loc)) {
			return amountToEnVerbal(sVal, isForceCoins) + " " + iso;
		}
		
		return sumToVerbalByCurrency(exportService, sVal, iso, isForceCoins);
	}


	/**
	 * Получить родительный падеж валюты
	 * 
	 * @param exportService
	 *            сервис получения названий валют
	 * @param currencyCode
	 *            код валюты
	 * @return название валюты в родительном падеже
	 */
	public static String getGenitiveCurrencyName(IExportService exportService, String currencyCode) {
		if (currencyCode == null) {
			return null;
		}
		return exportService.getGenitiveCurrencyName(currencyCode);
	}

	/**
	 * Получить название валюты в именительном падеже
	 * 
	 * @param exportService
	 *            сервис получения названий валют
	 * @param currencyCode
	 *            код валюты
	 * @return название валюты в именительном падеже
	 */
	public static String getNominativeCurrencyName(IExportService exportService, String currencyCode) {
		if (currencyCode == null) {
			return null;
		}
		return exportService.getNominativeCurrencyName(currencyCode);
	}

	public static void buildString(StringBuilder sb, String prefix, String value, String postfix) {
		if (value != null) {
			sb.append(defaultString(prefix)).append(value).append(defaultString(postfix));
		}
	}
	
	public static void appendNewLine(StringBuilder sb) {
		// Adds a newline only when the builder is non-empty and does not already end with one, so
		// repeated calls never leave blank lines.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) != NEW_LINE_SEPARATOR.charAt(0)) {
			sb.append(NEW_LINE_SEPARATOR);
		}
	}

	public static void trimNewLine(StringBuilder sb) {
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == NEW_LINE_SEPARATOR.charAt(0)) {
			sb.setLength(sb.length() - 1);
		}
	}

	/* Bottom helpers */
	
	private static String amountToVerbal(BigDecimal amount, boolean isForceCoins, String lang) {
		return amountToVerbal(amount, isForceCoins, lang, 0);
	}

	private static String amountToVerbal(BigDecimal amount, boolean isForceCoins, String lang, int gender) {
		// Negative or null amounts give an empty string.
		if (amount == null || amount.signum() < 0) {
			return "";
		}

		BigInteger integerPart = amount.toBigInteger();
		BigDecimal decimalPart = amount.remainder(BigDecimal.ONE);

		String result = "ru".equals(lang) ? new VerbalNumber(integerPart).toString(gender) : new VerbalNumber_en(integerPart).toString();
		if (!result.isEmpty()) {
			result = result.substring(0, 1).toUpperCase() + result.substring(1);
		}

		String coins;
		if (!isForceCoins && decimalPart.compareTo(BigDecimal.ZERO) == 0) {
			coins = "";
		} else {
			// Fractional part is printed as a fraction over a power of ten of its scale, e.g.
			// 12.05 gives "... 05/100". With forced coins and no fraction, scale 0 gives factor 1.
			// Amounts written with a scale above 9 overflow the int factor.
			int factor = (int) Math.pow(10, decimalPart.scale());
			String fraction = decimalPart.toString();
			coins = (fraction.length() > 2 ? fraction.substring(2) : fraction) + "/" + factor;
		}

		return (result + " " + coins).trim();
	}

	/**
	 * Перевод суммы в рублях в текст (словами)
	 * 
	 * @param sVal -
	 *            сумма в виде строки или {@link BigDecimal}
	 * 
	 * @param isForceCoins -
	 *            когда true, выводит копейки независимо от их наличия
	 **/
	public static String rurSum2Verbal(Object sVal, boolean isForceCoins) {
		return rurSum2Verbal(sVal, isForceCoins, true);
	}

	/**
	 * Перевод суммы в валюте в текст (словами)
	 * 
	 * @param amount -
	 *            сумма
	 * 
	 * @param iso -
	 *            код валюты
	 * 
	 * @param isForceCoins -
	 *            когда true, выводит копейки независимо от их наличия
	 */
	public static String currencySum2Verbal(IExportService exportService, BigDecimal amount, String iso, boolean isForceCoins) {
		if (amount == null) {
			return null;
		}

		// Currency names ending in "а" are treated as feminine, so the number words agree with the
		// noun's gender.
		boolean gender = exportService.getCurrencyCodeName(iso).endsWith("а");

		String currency = currency2Verbal(exportService, amount, iso);
		if (currency != null) {
			// The first letter of the currency name is lowercased because it follows the number
			// words.
			currency = currency.substring(0, 1).toLowerCase() + currency.substring(1);
		}

		return amountToVerbal(amount, isForceCoins, "ru", gender ? 1 : 0) + " " + currency;
	}

	/**
	 * Преобразовать валюту в текст с учетом рода числа
	 * @param sum {@link BigDecimal} сумма
	 * @param iso {@link String} код валюты
	 * @return {@link String} Текстовое представление без учета дробной части, {@code null} при сумме {@code null}
	 */
	public static String currency2Verbal(IExportService exportService, BigDecimal sum, String iso) {
		if (sum == null) {
			return null;
		}
		// getCase picks the noun form for the integer part; case 0 is nominative, case 1 genitive,
		// everything else accusative.
		switch (new VerbalNumber(sum.toBigInteger()).getCase()) {
		case 0:
			return exportService.getNominativeCurrencyName(iso);

		case 1:
			return exportService.getGenitiveCurrencyName(iso);

		default:
			return exportService.getAccusativeCurrencyName(iso);
		}

	}
    
	/**
	 * Перевод суммы в рублях в текст (словами)
	 *
	 * @param sVal -
	 *            сумма в виде строки или {@link BigDecimal}
	 *
	 * @param isForceCoins -
	 *            когда true, выводит копейки независимо от их наличия
	 * @param spellAmount -
	 *            рубли выводить прописью или числом
	 **/
	public static String rurSum2Verbal(Object sVal, boolean isForceCoins, boolean spellAmount) {
		if (sVal == null) {
			return "";
		}
		BigDecimal dVal;
		// Only String or BigDecimal are accepted; any other type throws ClassCastException.
		if (sVal instanceof java.lang.String) {
			dVal = new BigDecimal((String) sVal);
		} else {
			dVal = (BigDecimal) sVal;
		}
		// Rounded to kopecks first so that the text after '.' is always exactly two digits, e.g.
		// "5.005" becomes 5.01.
		dVal = dVal.setScale(2, BigDecimal.ROUND_HALF_UP);
		String sDout;
		// Дробная часть
		sDout = dVal.toString();
		int i = sDout.indexOf(".");
		Integer kop = Integer.valueOf(sDout.substring(i + 1));
		String sKop = kop.toString();
		if (isForceCoins || kop.intValue() != 0) {
			sKop = numberCase(sKop, new VerbalNumber(sKop).getCase(), "копейка", "копеек", "копейки");
			// Kopecks below 10 get a leading zero, e.g. 3 gives "03 копейки".
			if ((kop.intValue() >= 0) && (kop.intValue() < 10)) {
				sKop = "0" + sKop;
			}
		} else {
			sKop = "";
		}
		String sRub = sDout.substring(0, i);
		VerbalNumber cc = new VerbalNumber(sRub);
		// With spellAmount false the rubles stay as digits, but the noun still agrees with the
		// number.
		sRub = numberCase(spellAmount ? cc.toString() : sRub, cc.getCase(), "рубль", "рублей", "рубля");
		sRub = sRub.substring(0, 1).toUpperCase() + sRub.substring(1);
		sDout = sRub + " " + sKop;
		return sDout.trim();
	}

	/**
	 * Перевод суммы в рублях в текст (словами) с учетом локали
	 * 
	 * @param amount -
	 *            сумма в виде строки или {@link BigDecimal}
	 * 
	 * @param isForceCoins -
	 *            когда true, выводит копейки независимо от их наличия
	 * 
	 * @param loc -
	 *            локаль
	 */
	public static String rurSum2Verbal(Object amount, boolean isForceCoins, Locale loc) {
		if (Locale.US.equals(loc)) {
			BigDecimal dVal;
			if (amount instanceof java.lang.String) {
				dVal = new BigDecimal((String) amount);
			} else {
				dVal = (BigDecimal) amount;
			}
			dVal = dVal.setScale(2, BigDecimal.ROUND_HALF_UP);
			return amountToEnVerbal(dVal, isForceCoins) + " RUB";
		}

		return rurSum2Verbal(amount, isForceCoins, true);
	}
	
    public static String getCurrencyCode(IExportService exportService, String isoCode) {
		return trimToEmpty(exportService.getCodeByISOCode(isoCode));
	}

	/**
	 * Склонение числительных
	 * 
	 * @param number -
	 *            число
	 * @param defaultCase -
	 *            индекс нужной формы
	 * @param cases -
	 *            формы слова
	 */
	public static String numberCase(String number, int defaultCase, String... cases) {
		// The defaultCase index picks from the supplied forms, so callers must pass them in the
		// order that matches getCase.
		return number + " " + cases[defaultCase];
	}
	
	public static boolean isFormLocalized(String formName) {
		return LOCALIZED_FORMS.contains(formName.startsWith("doc/") ? formName.substring(4) : formName);
	}
}
