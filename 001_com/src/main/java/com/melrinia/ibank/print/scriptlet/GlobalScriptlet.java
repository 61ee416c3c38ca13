package com.melrinia.ibank.print.scriptlet;

import com.melrinia.ibank.print.CurrencyExportUtils;
import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.Util;
import com.melrinia.security.OIDS;
import com.melrinia.util.Utils;
import com.melrinia.util.VerbalNumber;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRDefaultScriptlet;

/**
 * Helper functions exposed to JasperReports templates. Number formatters are per-instance fields
 * and formatRate mutates one, so an instance must not be shared across threads.
 */
public class GlobalScriptlet extends JRDefaultScriptlet {

    /**
     * Map from a document type key to its abbreviated Russian label for catalog listings.
     */
    public static final Map<String, String> IN_CATALOG_DOC_TYPES;
    static {
        IN_CATALOG_DOC_TYPES = new HashMap<String, String>() {{
            put("doc/payment", "Пл. поруч.");
            put("doc/incoming_payment_request", "Пл. треб.");
            put("doc/incoming_encashed_contract", "Инк. поруч.");
            put("ext_payment", "Вн. плат. поруч.");
            put("memorial_order", "Мем. орд.");
        }};
    }

    static final String GLOBAL_SCRIPTLET_PARAMETER_NAME = "GLOBAL_SCRIPTLET";

    /**
     * Allowed decoded key sizes in bytes for formatPublicKey; any other size yields an empty
     * string.
     */
    private static final List ALLOWED_KEY_LENGTH = Arrays.asList(131, 128, 66, 64, 33);

    private DecimalFormat nf = CurrencyExportUtils.getSumFormatter();
    private DecimalFormat rateFormatter = CurrencyExportUtils.getRateFormatter();

    public String weight2Verbal(Object value) {
        if (value == null) {
            return "";
        }
        // Accepts only a String of digits or a BigInteger; any other type fails with
        // ClassCastException.
        BigInteger num = (value instanceof String)
                ? new BigInteger((String)value)
                : (BigInteger) value;

        String str = num.toString();
        VerbalNumber vn = new VerbalNumber(str);
        str = Util.numberCase(vn.toString(), vn.getCase(), "грамм", "грамм", "грамма");
        // Uppercases the first letter; an empty verbal form would throw here.
        str = str.substring(0, 1).toUpperCase() + str.substring(1);
        return str;
    }

    /**
     * @param value сумма
     */
    public String rurSum2CB(Object value) {
        return rurSum2CB(value, false);
    }

    /**
     * Форматирует сумму в виде 5000-50; при нулевых копейках и {@code keepZeroFP == false}
     * возвращает 5000= вместо 5000-00.
     *
     * @param value      сумма
     * @param keepZeroFP оставлять нулевую дробную часть
     */
    public String rurSum2CB(Object value, boolean keepZeroFP) {
        if (value == null) {
            return "";
        }
        BigDecimal bigVal = (value instanceof String)
                ? new BigDecimal((String)value)
                : (BigDecimal) value;

        // Rounds half-up to two places first, so "1234.567" becomes "1234.57" and then "1234-57".
        String str = bigVal.setScale(2, RoundingMode.HALF_UP).toString();

        int idx;
        if ((idx = str.indexOf(".")) != -1) {
            // The post-increment skips the dot so fractPart holds only the kopecks; 5000.00 gives
            // "5000=" unless keepZeroFP, then "5000-00".
            String devPart = str.substring(0, idx++);
            String fractPart = str.substring(idx);

            str = fractPart.equals("00") && !keepZeroFP
                    ? devPart + "="
                    : devPart + "-" + fractPart;
        }
        return str;
    }

    /**
     * Преобразует сумму в строку прописью с валютой (руб., коп.)
     *
     * @param value   сумма (дробная часть отделяется точкой)
     * @return текстовое представление суммы
     */
    public String rurSum2Verbal(Object value) {
        return rurSum2Verbal(value, false);
    }

    /**
     * Преобразует сумму в строку прописью с валютой (руб., коп.)
     *
     * @param value       сумма (дробная часть отделяется точкой)
     * @param printKopeck если установлен true, то копейки будут напечатаны,
     *                    для суммы с нулевой дробной частью 00 копеек
     * @return текстовое представление суммы
     */
    public String rurSum2Verbal(Object value, boolean printKopeck){
        return Util.rurSum2Verbal(value, printKopeck, true);
    }

    /**
     * Преобразует сумму в строку прописью с валютой (руб., коп.)
     *
     * @param value       сумма (дробная часть отделяется точкой)
     * @param printKopeck если установлен true, то копейки будут напечатаны,
     *                    для суммы с нулевой дробной частью 00 копеек
     * @param locale      локаль
     * @return текстовое представление суммы
     */
    public String rurSum2Verbal(Object value, boolean printKopeck, Locale locale){
        return Util.rurSum2Verbal(value, printKopeck, locale);
    }

    /**
     * Переносит на новую строку часть текста, начиная с первого найденного упоминания НДС
     * ("НДС не облагается", "в том числе НДС", "включая НДС", "без НДС", "Без НДС",
     * "в т.ч. НДС", "В т.ч. НДС", "НДС", "ндс", "Н.Д.С." или "н.д.с."),
     * если оно стоит не в начале строки
     * @param str  исходная строка
     * @return     преобразованная строка
     */
    public String detachNDS(Object str){
        if (str == null) return "";
        String noNDS = "НДС не облагается";
        String toNDS = "в том числе НДС";
        String incNDS = "включая НДС";
        String bezNDS = "без НДС";
        String BezNDS = "Без НДС";
        String tchNDS = "в т.ч. НДС";
        String TchNDS = "В т.ч. НДС";
        String NDS = "НДС";
        String nds = "ндс";
        String NDSs = "Н.Д.С.";
        String nds_s = "н.д.с.";
        // Order matters: longer phrases come before bare "НДС" so the break lands before the whole
        // phrase, not inside it.
        String[] arr = new String[]{noNDS, toNDS, incNDS, bezNDS, BezNDS,
                                    tchNDS, TchNDS, NDS, nds, NDSs, nds_s};
        String strVal = (String)str;
        for (String f : arr){
            int idx = strVal.indexOf(f);
            if (idx != -1){  //строка формата [txt1] [NDSexp] [txt2]
                // A match at the start needs no break, and the loop stops at the first listed
                // phrase found, not the leftmost one in the text.
                return idx == 0
                        ? strVal
                        : strVal.substring(0, idx) + "\n" + strVal.substring(idx);
            }
        }
        return strVal;
    }

    public boolean isNullOrEmpty(String str) {
        // The literal text "null" in any case also counts as empty, as template values may arrive
        // already stringified.
        return str == null || str.isEmpty() || str.equalsIgnoreCase("null");
    }

    public boolean isNullOrEmpty(Object obj) {
        return isNullOrEmpty(trimToEmpty(obj));
    }

    public String amountToRuVerbal(BigDecimal amount, boolean showCents) {
        return Util.amountToRuVerbal(amount, showCents);
    }

    public String amountToEnVerbal(BigDecimal amount, boolean showCents) {
        return Util.amountToEnVerbal(amount, showCents);
    }

    /**
     *
     * @param date Дата
     * @return Строковое представление даты в простых кавычках
     */
    public String date2Verbal(Date date) {
        return DateExportUtils.date2Verbal(date, DateExportUtils.QuoteType.SIMPLE_QUOTES, false);
    }

    public String date2VerbalWithAngleQuotes(Date date) {
        return DateExportUtils.date2Verbal(date, DateExportUtils.QuoteType.ANGLE_QUOTES, false);
    }

    public String date2VerbalWithoutQuotes(Date date) {
        return DateExportUtils.date2Verbal(date, DateExportUtils.QuoteType.NO_QUOTES, true);
    }

    public String formatDate(String date, String inFormat, String outFormat) {
        return DateExportUtils.formatDate(date, inFormat, outFormat);
    }

    public String formatDate(String date, String inFormat, String outFormat, Locale locale) {
        return DateExportUtils.formatDate(date, inFormat, outFormat, locale);
    }

    public String formatDate(Date date, String outFormat) {
        return DateExportUtils.formatDate(date, outFormat);
    }

    private String formatObject(Object obj, DecimalFormat fmt) {
        String s = "";
        // Non-number, non-string input, including null, yields an empty string.
        if(obj instanceof Number) {
            s = fmt.format(obj);
        } else if(obj instanceof String) {
            try {
                s = fmt.format(new BigDecimal((String) obj));
            } catch (Exception e) {
                // Unparsable strings are printed unchanged rather than failing the report.
                s = (String)obj;
            }
        }
        return s;
    }

    public String formatMoney(Object sum) {
        return formatObject(sum, nf);
    }

    /**
     * Return type is Object so the raw value passes through untouched when noformat is true.
     */
    public Object formatMoney(Object sum, Boolean noformat) {
        if(Boolean.TRUE.equals(noformat)) {
            return sum;
        }
        return formatMoney(sum);
    }

    public String formatRate(Object sum) {
        return formatRate(sum, 4, 8);
    }

    public String formatRate(Object sum, int minFrDigitsCount, int maxFrDigitsCount) {
        if (minFrDigitsCount > maxFrDigitsCount) {
            throw new IllegalArgumentException("Минимальное количество символов после запятой" +
                    " не должно быть больше максимального");
        }
        // These setters change the shared rateFormatter for later calls on this instance too.
        rateFormatter.setMinimumFractionDigits(minFrDigitsCount);
        rateFormatter.setMaximumFractionDigits(maxFrDigitsCount);
        return formatObject(sum, rateFormatter);
    }

    public String trimToEmpty(Object str) {
        return str == null ? "" : str.toString();
    }

    public String escapeHtmlString(String str){
        String result = str.replaceAll("<", "&lt;");
        result = result.replaceAll(">", "&gt;");
        return result;
    }

    public String formatDateDigit(String digit){
        // Pads only single characters; an empty string stays empty and null throws.
        if (digit.length() == 1){
            return "0"+digit;
        }
        return digit;
    }

    public String formatDateDigit(Number digit){
        if (digit.intValue() < 10){
            // Negative numbers are below 10 too, so -5 becomes "0-5".
            return "0"+digit;
        }
        return digit.toString();
    }

    /**
     * Период в годах, месяцах и днях; части, не большие нуля, пропускаются.
     * Если все части пустые или нулевые, возвращает «До востребования».
     * @param day
     * @param month
     * @param year
     * @return склонённое представление периода на русском языке
     */
    public String periodString(BigInteger day, BigInteger month, BigInteger year) {
        String result = "До востребования";

        // Negative parts pass this check but are skipped below, so only negative parts give an
        // empty string instead of the default text.
        if ((day != null && day.signum() != 0) ||
            (month != null && month.signum() != 0) ||
            (year != null && year.signum() != 0)) {

            StringBuilder periodBuilder = new StringBuilder();
            VerbalNumber vn;

            if (year != null && year.signum() > 0) {
                vn = new VerbalNumber(year);
                periodBuilder.append(Util.numberCase(year.toString(), vn.getCase(), "год", "лет", "года"))
                        .append(" ");
            }
            if (month != null && month.signum() > 0) {
                vn = new VerbalNumber(month);
                periodBuilder.append(Util.numberCase(month.toString(), vn.getCase(), "месяц", "месяцев", "месяца"))
                        .append(" ");
            }
            if (day != null && day.signum() > 0) {
                vn = new VerbalNumber(day);
                periodBuilder.append(Util.numberCase(day.toString(), vn.getCase(), "день", "дней", "дня"));
            }
            // Trim drops the trailing space left when days are absent.
            result = periodBuilder.toString().trim();
        }
        return result;
    }

    public String lastCardNumbers(String number) {
        if (number == null || number.isEmpty()) {
            return "";
        }
        String lastNum;

        int numLen = number.length();
        if (numLen > 4) {
            lastNum = number.substring(numLen - 4);
        } else {
            lastNum = number;
        }
        return lastNum;
    }

    public String starredCardNum(String cardNum) {
        return Util.maskCardNumber(cardNum);
    }

    @Deprecated
    public String starredCardNum(String cardNum, boolean masterMask) {
        return starredCardNum(cardNum);
    }

    public String starredCardNum(String cardNum, int prefixLen, int suffixLen, int stubLen) {
        return Util.maskCardNumber(cardNum, prefixLen, suffixLen, stubLen);
    }

    public String formatPublicKey(String publicKey) {
        if (Util.isBlank(publicKey)) {
            return "";
        }
        byte[] key = Utils.hexToBytes(publicKey);
        int length = key.length;
        StringBuilder s = new StringBuilder();
        // Hex is split into two-character groups with sixteen per line; a 33-byte key puts its
        // first byte on its own line, as a compressed point prefix.
        if (ALLOWED_KEY_LENGTH.contains(length)) {
            // The \G lookbehind splits after every second character, so "a1b2c3" becomes
            // ["a1","b2","c3"].
            String[] parts = publicKey.split("(?<=\\G.{2})");
            String[] p = parts;
            if (length == 33) {
                s.append(parts[0]).append(" \n");
                p = Arrays.copyOfRange(parts, 1, parts.length);

            }
            int i = 0;
            for (String part : p) {
                if (i == 16) {
                    s.append("\n");
                    i = 0;
                }
                s.append(part).append(" ");
                i++;
            }
        }
        return s.toString();
    }

    public String formatHexString(String hexString) {
        if(Util.isBlank(hexString)){
            return "";
        }
        StringBuilder s = new StringBuilder();
        String[] strings = hexString.split("(?<=\\G.{2})");
        for (String string : strings) {
            s.append(string).append(" ");
        }
        return s.toString();
    }

    public String formatSnils(String snils) {
        if (Util.isBlank(snils) || snils.length() != 11){
            return "";
        }
        // Eleven digits split into 3,3,3,2 groups: "12345678901" becomes "123-456-789 01".
        String[] strings = snils.split("(?<=\\G.{3})");
        return String.format("%s-%s-%s %s", strings);
    }

    public String formatString(String inputString, String separator) {
        if (inputString == null) {
            return "";
        }
        return inputString.replace(separator, "" + '\n');
    }

    /**
     * Возвращает часть исходной строки начиная с индекса {@code beginIndex} и до конца исходной строки.
     *
     * @param inputString текст, из которого необходимо вернуть подстроку
     * @param beginIndex  начальный индекс
     */
    public String substring(String inputString, int beginIndex) {
        if (inputString == null) {
            return "";
        }
        // A begin index past the end yields an empty string; a negative index still throws.
        return inputString.substring(Math.min(beginIndex, inputString.length()));
    }

    /**
     * Возвращает часть исходной строки начиная с индекса {@code beginIndex} до индекса {@code endIndex}.
     *
     * @param inputString текст, из которого необходимо вернуть подстроку
     * @param beginIndex  начальный индекс
     * @param endIndex    конечный индекс
     */
    public String substring(String inputString, int beginIndex, int endIndex) {
        // Only an over-long begin index is clamped; a negative one or endIndex before beginIndex
        // still throws.
        if (inputString == null || inputString.length() < beginIndex) {
            return "";
        }
        return inputString.substring(beginIndex, Math.min(endIndex, inputString.length()));
    }

    @Deprecated
    public String getAlgorithmName(String algorithmName) {
        return getAlgorithmName(algorithmName, false);
    }

    public String getAlgorithmName(String algorithmName, boolean oidVisibility) {
        return getAlgorithmName(algorithmName, oidVisibility, new Locale("ru", "RU"));
    }

    public String getAlgorithmName(String algorithmName, boolean oidVisibility, Locale locale) {
        if (algorithmName == null) {
            return "";
        }
        // Only exactly Locale.US gives the Latin prefix; every other locale, including other
        // English ones, gets Cyrillic.
        String language = Locale.US.equals(locale) ? "GostR" : "ГОСТ Р";

        switch (algorithmName) {
            case "GOST R 34.10-2001":
                // Only the 2001 name honours oidVisibility; the 2012 variants always print their
                // OID.
                return  language + " 34.10-2001" + (oidVisibility ? " (1.2.643.2.2.19)" : "");
            case "GOST R 34.10-2012-256":
                return language + " 34.10-2012 (1.2.643.7.1.1.1.1)";
            case "GOST R 34.10-2012-512":
                return language + " 34.10-2012 (1.2.643.7.1.1.1.2)";
            // Any unrecognised name, including an empty one, is labelled as 34.10-94.
            default:
                return  language + " 34.10-94";
        }
    }

    public String getKeyParamId(String str) {
        return OIDS.getOID(str);
    }

    /**
     * Преобразует десятичное число в пропись
     *
     * @param value Число
     * @param form  форма числительного для целой части без дроби
     * @param trimTrailingZeros Отбрасывать ли нули в конце дробной части:
     *                 <ul>
     *                      <li>{@code true} - при нулевой дроби вернет строку без дробной части и без "целых";
     *                      <li>{@code false} - дробная часть выводится со всеми знаками.
     *                 </ul>
     * @return Возвращает строку, содержащую целую и дробную часть прописью
     */
    public String numberToVerbal(BigDecimal value, int form, boolean trimTrailingZeros){
        StringBuilder result = new StringBuilder();
        // A scale of zero means no fraction at all, so "целых" is never added; 5 and 5.0 read
        // differently.
        if (value.scale() == 0) {
            return intPartInVerbal(value.toBigInteger(), false, form);
        } else {
            BigDecimal fPart_bd = value.remainder(BigDecimal.ONE);
            // For 12.350 the remainder is 0.350, so fPart is "350", or "35" when trimming; on
            // negative values the "-0." prefix is only partly removed.
            String fPart = fPart_bd.toPlainString().replace("0.", "");
            if (trimTrailingZeros) {
                fPart = fPart.replaceFirst("0+$", "");
            }
            // If trimming empties the fraction, the integer part is printed as if there were no
            // fraction.
            boolean containsFract = !fPart.isEmpty();
            result.append(intPartInVerbal(value.toBigInteger(), containsFract, form));
            if (containsFract) {
                result.append(' ')
                        .append(fractPartInVerbal(fPart));
            }
        }
        return result.toString();
    }

    public String getMonthInGenitive(Date date) {
        return DateExportUtils.getMonthInGenitive(date);
    }

    public boolean toBoolean(Object obj) {
        if (obj instanceof String) {
            // Accepts "true" in any case, or "1"; every other value, including null, is false.
            return Boolean.valueOf((String)obj) || "1".equals(obj);
        }
        return (obj instanceof Boolean) ? ((Boolean) obj) : false;
    }

    public String getCodeWithGap(String inputString, int length) {
        // Prepends length spaces; null input throws from the StringBuilder constructor.
        StringBuilder sb = new StringBuilder(inputString);
        for (int i = 0; i < length; i++) {
            sb.insert(0, " ");
        }
        return sb.toString();
    }

    /**
     * Маскировка номера телефона.
     *
     * @param  phoneNumber Поле, содержащее телефон
     * @return Возвращает замаскированную строку
     */
    public String maskPhoneNumber(String phoneNumber) {
        return Util.maskPhoneNumber(phoneNumber);
    }

    private String intPartInVerbal(BigInteger bigInteger, boolean containsFractPart, int case_) {
        VerbalNumber vn = new VerbalNumber(bigInteger);
        // With a fraction the integer part is always in form 1, matching the feminine
        // "целая/целых".
        String verbalNumber = vn.toString(containsFractPart ? 1 : case_);
        if (containsFractPart) {
            return verbalNumber + " " + (vn.getCase() == 0 ? "целая" : "целых");
        }
        return verbalNumber;
    }

    private String fractPartInVerbal(String fractPart) {
        // The limit matches the fifteen place names below; "квадриллионная" is the 15th place.
        if (fractPart.length() > 15) {
            throw new IllegalArgumentException("Длина дробной части не должна превышать 15 символов.");
        }
        VerbalNumber vn = new VerbalNumber(fractPart);
        String verbalNumber = vn.toString(1);
        String decamp[] = {
                "десятая", "сотая", "тысячная", "десятитысячная", "стотысячная",
                "миллионная", "десятимиллионная", "стомиллионная", "миллиардная", "десятимиллиардная",
                "стомиллиардная", "триллионная", "десятитриллионная", "стотриллионная", "квадриллионная"
        };
        String multidecamp[] = {
                "десятых", "сотых", "тысячных", "десятитысячных", "стотысячных",
                "миллионных", "десятимиллионных", "стомиллионных", "миллиардных", "десятимиллиардных",
                "стомиллиардных", "триллионных", "десятитриллионных", "стотриллионных", "квадриллионных"
        };
        // The place name follows the fraction's digit count: "35" gives "сотых", "5" gives
        // "десятых".
        String placeName = vn.getCase() == 0
                ? decamp[fractPart.length() - 1]
                : multidecamp[fractPart.length() - 1];
        return verbalNumber + " " + placeName;

    }

}
