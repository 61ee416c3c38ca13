package com.melrinia.ibank.export.scriptlet;

import com.melrinia.ui.EnglishNumberWords;
import com.melrinia.ui.GraphicsHints;
import com.melrinia.ui.NumberToWords;
import com.melrinia.ibank.export.ExportTextUtils;
import com.melrinia.ibank.export.QuoteStyle;
import com.melrinia.ibank.export.DateUtils2;
import com.melrinia.ibank.export.NumberFormats;
import com.melrinia.security.GostOidTable;
import com.melrinia.util.CodecUtils;

import java.awt.Font;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.sf.jasperreports.engine.JRDefaultScriptlet;

/**
 * Base class for report scriptlets that format amounts, dates, card numbers and keys; subclasses
 * supply currency names and codes in each grammatical case.
 */
public abstract class GlobalScriptlet extends JRDefaultScriptlet {
    public static final String GLOBAL_SCRIPTLET_PARAMETER_NAME = "GLOBAL_SCRIPTLET";

    public static final Map IN_CATALOG_DOC_TYPES = new DocTypeLabels();

    /**
     * Each instance has its own formats because DecimalFormat is not thread-safe and formatRate
     * changes the fraction digits of rateFormat on every call.
     */
    private DecimalFormat moneyFormat = NumberFormats.createSpaceGroupedFormat();

    private DecimalFormat rateFormat = NumberFormats.createNbspGroupedFormat();

    /**
     * @param currCode код для валюты с именительным падежом, то есть
     *  рубль, доллар, США
     * @return имя валюты с именительным падежом.
     */
    public abstract String getNominativeCurrencyName(String currCode);

    /**
     * @param currCode код для валюты в родительном падеже, то есть
     * рубля, доллара, США
     * @return имя валюты в родительном падеже.
     */
    public abstract String getGenitiveCurrencyName(String currCode);

    /**
     * @param currCode код валюты в
     * винительном падеже, то есть рубль, доллар, США
     * @return имя валюты в винительном падеже
     */
    public abstract String getAccusativeCurrencyName(String currCode);

    /**
     * @param currCode код валюты (ISO или трехзначный)
     * @return код валюты
     */
    public abstract String getCurrencyCode(String currCode);

    /**
     * @param currCode код валюты (ISO или трехзначный)
     * @return ISO код валюты
     */
    public abstract String getCurrencyISOCode(String currCode);

    /**
     * Преобразование суммы к виду XXXXXXX-XX или
     * XXXXXXX=
     * @param sum сумма в виде строки или BigDecimal
     * @return представление значения без валюты
     */
    public String rurSum2CB(Object sum) {
        return rurSum2CB(sum, false);
    }

    /**
     * Преобразование суммы к виду XXXXXXX-XX или
     * XXXXXXX=
     * @param sum сумма в виде строки или BigDecimal
     * @param showNOP нужно ли отображать "-00" для значений после точки, равных 0
     * @return представление значения без валюты
     */
    public String rurSum2CB(Object sum, boolean showNOP) {
        String result = "";
        if (sum == null) {
            return result;
        }

        BigDecimal value;
        if (sum instanceof String) {
            String strSum = (String)sum;
            // A string that is not a number makes the BigDecimal constructor throw
            // NumberFormatException; any other non-BigDecimal object fails the cast.
            value = new BigDecimal(strSum);
        } else {
            value = (BigDecimal)sum;
        }

        // Rounding half-up to two places comes first, so toString always has a dot; e.g. 1234.5
        // becomes 1234.50, giving "1234-50", and 1234 becomes "1234=" unless showNOP is set.
        value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
        result = value.toString();
        int p = result.indexOf(".");
        if (p != -1) {
            // The post-increment makes p point past the dot, so fracPart holds only the two
            // digits.
            String intPart = result.substring(0, p++);
            String fracPart = result.substring(p);
            if (fracPart.equals("00") && !showNOP) {
                result = intPart + "=";
            } else {
                result = intPart + "-" + fracPart;
            }
        }
        return result;
    }

    /**
     * Преобразование суммы к литеральному представлению
     * @param sum сумма в виде строки или BigDecimal
     * @return литеральное представление рублевой части значения
     */
    public String rurSum2Verbal(Object sum) {
        return rurSum2Verbal(sum, false);
    }

    /**
     * Преобразование суммы к литеральному представлению
     * @param sum сумма в виде строки или BigDecimal
     * @param sre - признак указания копеек в пропись (если значение - ноль)
     * @return литеральное представление рублевой части значения
     */
    public String rurSum2Verbal(Object sum, boolean sre) {
        return rurSum2Verbal(sum, sre, true);
    }

    /**
     * Формирует вес в граммах прописью.
     * 
     * @param sum - вес, заданный в виде строки или BigInteger.
     * @return вес прописью с учетом надлежащего
     * склонения слова "грамм".
     * @see BigInteger
     */
    public String weight2Verbal(Object sum) {
        if (sum == null) {
            return "";
        }

        BigInteger value;
        if (sum instanceof String) {
            String valueString = (String) sum;
            value = new BigInteger(valueString);
        } else {
            value = (BigInteger) sum;
        }

        String moneyUnitName;

        String intPartString = value.toString();
        // getPluralForm picks the index into the word forms passed to appendInflection: 0 for the first
        // form, 1 for the second, anything else for the third.
        NumberToWords builder = new NumberToWords(intPartString);
        String intPart = builder.toString();

        moneyUnitName =
            appendInflection(intPart, builder.getPluralForm(),
                             "грамм", "грамм", "грамма");

        String resultString = moneyUnitName;
        // An empty string from the number builder would make the result begin with a space, which
        // is what gets capitalized here.
        resultString = resultString.substring(0, 1).toUpperCase()
                           + resultString.substring(1);

        return resultString;
    }

    /**
     * Преобразование суммы к литеральному представлению
     * @param sum сумма в виде строки или BigDecimal
     * @param sre - признак указания копеек в пропись (если значение - ноль)
     * @param spellCurrName - признак записи рублевой части прописью
     * @return литеральное представление рублевой части значения
     */
    public String rurSum2Verbal(Object sum, boolean sre, boolean spellCurrName) {
        if (sum == null) {
            return "";
        }

        BigDecimal value;
        if (sum instanceof String) {
            String strSum = (String)sum;
            value = new BigDecimal(strSum);
        } else {
            value = (BigDecimal)sum;
        }

        value = value.setScale(2, BigDecimal.ROUND_HALF_UP);

        String paddedFracPartString;
        String moneyUnitName;

        String valString = value.toString();
        int p = valString.indexOf(".");
        // After setScale(2) the fraction always has two digits, so e.g. "05" parses to 5.
        Integer fracPartInt = Integer.valueOf(valString.substring(p + 1));

        if (fracPartInt == 0 && !sre) {
            paddedFracPartString = "";
        } else {
            String fracPartString = fracPartInt.toString();
            NumberToWords fracPartBuilder =
                new NumberToWords(fracPartString);

            // The kopecks stay in digits and only the word "копейка" is inflected; values below 10
            // get a leading zero, so 5 kopecks print as "05 копеек".
            paddedFracPartString =
                appendInflection(fracPartString, fracPartBuilder.getPluralForm(),
                                 "копейка", "копеек", "копейки");

            if (fracPartInt >= 0 && fracPartInt < 10) {
                paddedFracPartString = "0" + paddedFracPartString;
            }
        }

        // The rubles are spelled in words only when spellCurrName is true; the grammatical case
        // always comes from the number itself.
        String intPartString = valString.substring(0, p);
        NumberToWords builder = new NumberToWords(intPartString);
        if (spellCurrName) {
            intPartString = builder.toString();
        }

        moneyUnitName =
            appendInflection(intPartString, builder.getPluralForm(),
                             "рубль", "рублей", "рубля");

        String resultString = moneyUnitName + " " + paddedFracPartString;
        resultString = resultString.substring(0, 1).toUpperCase()
                           + resultString.substring(1);

        // When the kopeck part is empty, trim drops the trailing space left by the join.
        return resultString.trim();
    }

    /**
     * Выделяет в строке отдельную строку 'НДС не облагается' или ее аналог.
     * Знание о вхождении строки 'НДС не облагается' и ее аналогов в
     * другие тексты либо неважно, либо ошибочно и не имеет никакого влияния
     * на результат.
     * @param object проверяемая строка
     * @return выделенная строка, либо исходная
     */
    public String detachNDS(Object object) {
        if (object == null) {
            return "";
        }
        // Order matters: the first alias found wins, so longer phrases come before the bare "НДС"
        // they contain, otherwise the break would fall inside the phrase.
        String[] aliases = new String[] {
            "НДС не облагается",
            "в том числе НДС",
            "включая НДС",
            "без НДС",
            "Без НДС",
            "в т.ч. НДС",
            "В т.ч. НДС",
            "НДС",
            "ндс",
            "Н.Д.С.",
            "н.д.с."
        };
        String object1 = (String) object;
        for (String alias : aliases) {
            int p = object1.indexOf(alias);
            if (p != -1) {
                // Only the first matching alias is split off; the alias text stays at the start of
                // the new line.
                return object1.substring(0, p) + "\n" + object1.substring(p);
            }
        }
        return object1;
    }

    public boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty()
                || string.equalsIgnoreCase("null");
    }

    public boolean isNullOrEmpty(Object value) {
        return isNullOrEmpty(trimToEmpty(value));
    }
    /**
     * Преобразует денежную сумму в русский литеральный эквивалент.
     *
     * @param amount денежная сумма.
     * @param printZeroFractional признак печати нулевой дробной части.
     * @return числительное с заглавной буквы.
     */
    public String amountToRuVerbal(BigDecimal amount, boolean printZeroFractional) {
        return amountToVerbal(amount, printZeroFractional, "ru");
    }

     /**
     * Преобразует денежную сумму в английский текстовый
     * эквивалент.
     *
     * @param sum денежная сумма.
     * @param printZeroFractional признак печати нулевой дробной части.
     * @return числительное с заглавной буквы.
     */
    public String amountToEnVerbal(BigDecimal sum, boolean printZeroFractional) {
        return amountToVerbal(sum, printZeroFractional, "en");
    }

    /**
     * Переводит сумму в пропись в соответствии с указанной валютой.
     *
     *
     * @param sum   сумма.
     * @param currCode код валюты.
     * @param showZeroFractionalPart признак показа нулевой дробной части.
     * @return строковую интерпретацию суммы.
     */
    public String sumToVerbalByCurrency(BigDecimal sum, String currCode, boolean showZeroFractionalPart) {
        // Rubles keep the kopeck style of rurSum2Verbal; every other currency uses the fraction
        // style of currencySum2Verbal.
        if ("RUR".equals(currCode) || "RUB".equals(currCode)) {
            return rurSum2Verbal(sum, showZeroFractionalPart);
        }
        return currencySum2Verbal(sum, currCode, showZeroFractionalPart);
    }

    public String date2Verbal(Date date) {
        return DateUtils2.formatQuotedDate(date, QuoteStyle.SIMPLE_QUOTES, false);
    }

    public String date2VerbalWithAngleQuotes(Date date) {
        return DateUtils2.formatQuotedDate(date, QuoteStyle.ANGLE_QUOTES, false);
    }

    public String date2VerbalWithoutQuotes(Date date) {
        return DateUtils2.formatQuotedDate(date, QuoteStyle.NO_QUOTES, true);
    }

    public String formatDate(String dstr, String fmtFrom, String fmtTo) {
        return DateUtils2.reformatDate(dstr, fmtFrom, fmtTo);
    }

    public String formatDate(Date date, String format) {
        return DateUtils2.formatDate(date, format);
    }

    /**
     * Формирует строку, содержащую отформатированное
     * значение числа.
     *
     * @param object число или его строковое представление.
     * @param format применяемый формат.
     * @return результирующая строка; пустая строка, если значение не число и не строка.
     */
    private String formatNumber(Object object, DecimalFormat format) {
        if (object instanceof Number) {
            return format.format(object);
        } else if (object instanceof String) {
            try {
                return format.format(new BigDecimal((String) object));
            } catch (Exception e) {
                return (String) object;
            }
        }
        return "";
    }

    public String formatMoney(Object object) {
        return formatNumber(object, moneyFormat);
    }

    public String formatRate(Object object) {
        return formatRate(object, 4, 8);
    }

    public String formatRate(Object object, int minFractionDigits,
                             int maxFractionDigits) {
        if (minFractionDigits > maxFractionDigits) {
            throw new IllegalArgumentException("Минимальное количество " +
                                               "символов после запятой не " +
                                               "должно быть больше " +
                                               "максимального");
        }
        rateFormat.setMinimumFractionDigits(minFractionDigits);
        rateFormat.setMaximumFractionDigits(maxFractionDigits);
        return formatNumber(object, rateFormat);
    }

    public String trimToEmpty(Object object) {
        if (object == null) {
            return "";
        }
        return object.toString();
    }

    public Vector breakText(int lineWidth, int wrapWdth, int fontSize, String text) {
        if (text == null || text.trim().isEmpty()) {
            return new Vector();
        }
        Font font = new Font("Serif", Font.PLAIN, fontSize);
        return GraphicsHints.wrapText(font, text, lineWidth, wrapWdth);
    }

    public Vector breakText(int wrapWdth, int fontSize, String text) {
        return breakText(wrapWdth, wrapWdth, fontSize, text);
    }

    public String escapeHtmlString(String htmlString) {
        return htmlString.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    public String formatDateDigit(String digit) {
        if (digit.length() == 1) {
            return "0" + digit;
        }
        return digit;
    }

    public String formatDateDigit(Number digit) {
        if (digit.intValue() < 10) {
            return "0" + digit.toString();
        }
        return digit.toString();
    }

    public String periodString(BigInteger days, BigInteger months, BigInteger years){
        // A null or zero term in every part means a demand deposit, labelled "До востребования".
        if ( (days == null || days.signum() == 0) && (months == null || months.signum() == 0) && (years == null || years.signum() == 0) ) {
            return "До востребования";
        }
        StringBuilder periodStr = new StringBuilder();

        // Negative parts are skipped just like zero ones, and each kept part is printed in digits
        // followed by its inflected unit.
        if (years != null && years.signum() > 0){
            NumberToWords builder = new NumberToWords(years);
            periodStr.append(appendInflection(years.toString(), builder.getPluralForm(), "год", "лет", "года")).append(" ");
        }
        if (months != null && months.signum() > 0){
            NumberToWords builder = new NumberToWords(months);
            periodStr.append(appendInflection(months.toString(), builder.getPluralForm(), "месяц", "месяцев", "месяца")).append(" ");
        }
        if (days != null && days.signum() > 0){
            NumberToWords builder = new NumberToWords(days);
            periodStr.append(appendInflection(days.toString(), builder.getPluralForm(), "день", "дней", "дня"));
        }
        return periodStr.toString().trim();
    }

    public String currencySum2Verbal(BigDecimal sum, String currCode, boolean showZeroFractionalPart) {
        if (sum == null){
            return null;
        }

        // Женский род валюты определяется по окончанию именительного падежа.
        boolean fem = getNominativeCurrencyName(currCode).endsWith("а");
        String currName = currency2Verbal(sum, currCode);
        if (currName != null) {
            currName = currName.substring(0, 1).toLowerCase() + currName.substring(1);
        }

        // A null currency name is appended as the text "null".
        return amountToVerbal(sum, showZeroFractionalPart, "ru", fem ? 1 : 0) + " " + currName;
    }

    public String currency2Verbal(BigDecimal sum, String currCode) {
        if (sum == null) {
            return null;
        }

        // Обрабатываем окончание валюты в нужном падеже.
        int wordCase = new NumberToWords(sum.toBigInteger()).getPluralForm();
        switch (wordCase) {
            case 0:
                return getNominativeCurrencyName(currCode);
            case 1:
                return getGenitiveCurrencyName(currCode);
            default:
                return getAccusativeCurrencyName(currCode);
        }
    }

    /**
     * Возвращает последние 4 цифры номера карты.
     *
     * @param cardNumber  номер карты.
     */
    public String lastCardNumbers(String cardNumber) {
        if (cardNumber == null || cardNumber.isEmpty()) {
            return "";
        }
        int length = cardNumber.length();
        return (length > 4) ? cardNumber.substring(length - 4) : cardNumber;
    }

    /**
     * Формирует номер карты, часть цифр которого заменена звёздочками.
     *
     * @param cardNumber  номер карты.
     */
    public String starredCardNum(String cardNumber) {
        return ExportTextUtils.maskCardNumber(cardNumber);
    }

    /**
     * Формирует номер карты, часть цифр которого заменена звёздочками.
     *
     * @param cardNumber  номер карты.
     * @param prefixLength не используется.
     */
    public String starredCardNum(String cardNumber, boolean prefixLength) {
        return starredCardNum(cardNumber);
    }

    /**
     * Формирует номер карты, часть цифр которого заменена звёздочками.
     *
     * @param cardNumber  номер карты.
     */
    public String starredCardNum(String cardNumber, int skipLength, int showLength, int middleLength) {
        return ExportTextUtils.maskCardNumber(cardNumber, skipLength, showLength, middleLength);
    }

    /**
     * Accepted key sizes in bytes; any other length gives an empty string.
     */
    private static final List publicKeyLengths = Arrays.asList(128, 64, 33);

    public String formatPublicKey(String publicKey) {
        if (ExportTextUtils.isBlank(publicKey)) {
            return "";
        }
        byte[] bytes = CodecUtils.fromHexString(publicKey);
        int numBytes = bytes.length;
        StringBuilder sb = new StringBuilder();
        // КП или ЗКП
        if (publicKeyLengths.contains(numBytes)) {
            // Разделяем все байты.
            String[] parts = publicKey.split("(?<=\\G.{2})");
            if (numBytes == 33) {
                // ЗКП, 33 байта.
                // Первый байт (ident) выделяется отдельно.
                sb.append(parts[0]).append(" \n");
                // Больше не нужен в общей ветке.
                parts = Arrays.copyOfRange(parts, 1, parts.length);
            }
            // ЗКП, 32 байта
            // КП, 64, 128 байт.
            int k = 0;
            for (String part: parts) {
                // Sixteen bytes go on each line, with every byte followed by a space, so 64 bytes
                // make four lines.
                if (k == 16) {
                    sb.append("\n");
                    k = 0;
                }
                sb.append(part).append(" ");
                k++;
            }
        }
        return sb.toString();
    }
    
    /**
     * Заменяет вхождения подстроки на перенос строки.
     * @param s строка, в которой производится замена.
     * @param substr подстрока, которая заменяется.
     * @return результирующая строка.
     */
    public String formatString(String s, String substr) {
        if(s == null){
            return "";
        }
        return s.replace(substr, "\n");
    }

    /**
     * Возвращает подстроку строки.
     * @param s строка, из которой производится выбор.
     * @param beginIndex начальный индекс, включительно.
     * @return указанную подстроку.
     */
    public String substring(String s, int beginIndex){
        if (s == null) {
            return "";
        }
        // Clamping keeps a start index past the end from throwing and returns "" instead.
        return s.substring(Math.min(beginIndex, s.length()));
    }

    /**
     * Возвращает подстроку строки.
     * @param s строка, из которой производится выбор.
     * @param beginIndex начальный индекс, включительно.
     * @param endIndex конечный индекс, не включительно.
     * @return указанную подстроку.
     */
    public String substring(String s, int beginIndex, int endIndex){
        // A begin index equal to the length still gives "", and the end is clamped to the length.
        if (s == null || s.length() < beginIndex) {
            return "";
        }
        return s.substring(beginIndex, Math.min(endIndex, s.length()));
    }
    
    public String getAlgorithmName(String algName) {
        return getAlgorithmName(algName, false);
    }
    
    public String getAlgorithmName(String algName, boolean includeOid) {
        if (algName == null) {
            return "";
        }
        switch (algName) {
            case "GOST R 34.10-2001":
                return "ГОСТ Р 34.10-2001" + ((includeOid) ? " (1.2.643.2.2.19)" : "");
            case "GOST R 34.10-2012-512":
                return "ГОСТ Р 34.10-2012 (1.2.643.7.1.1.1.2)";
            case "GOST R 34.10-2012-256":
                return "ГОСТ Р 34.10-2012 (1.2.643.7.1.1.1.1)";
            default:
                // Any name not listed, including an unknown one, maps to GOST R 34.10-94.
                return "ГОСТ Р 34.10-94";
        }
    }
    
    public String getKeyParamId(String name) {
        return GostOidTable.getNameOid(name);
    }

    /**
     * Преобразует число, записанное в {@link BigDecimal}, в его текстовый эквивалент.
     * Дробная часть записывается прописью с названием разряда
     * (десятых, сотых и т.д.).
     *
     * @param number число для текстовой интерпретации
     * @param wordCase род числительного целой части
     * @param isPercent {@code true}, если конечные нули дробной части нужно отбросить
     * @return текстовое представление введенного числа.
     */
    public String numberToVerbal(BigDecimal number, int wordCase, boolean isPercent) {
        StringBuilder result = new StringBuilder();

        // the integer number case
        if (number.scale() == 0) {
            return integerToVerbal(number.toBigInteger(), false, wordCase);
        }

        // the real number, strip the fractional part
        String fract = number.remainder(BigDecimal.ONE).toPlainString().replace("0.", "");
        // remove the tail zeroes if needed
        if (isPercent) {
            fract = fract.replaceFirst("0+$", "");
        }
        // If only zeros were stripped, the fraction is empty and the integer is printed without
        // "целых".
        boolean isTF = !fract.isEmpty();
        result.append(integerToVerbal(number.toBigInteger(), isTF, wordCase));
        // if there is a non-trivial fractional part, update for it 
        if (isTF) {
            result.append(' ').append(fractionToVerbal(fract));
        }

        return result.toString();
    }

    /**
     * Возвращает название месяца в родительном падеже.
     */
    public String getMonthInGenitive(Date date) {
        return DateUtils2.getMonthName(date);
    }

    public boolean toBoolean(Object value) {
        if (value instanceof String) {
            // Besides "true" in any case, the string "1" also counts as true.
            return Boolean.valueOf((String)value) || "1".equals(value);
        }
        if (value instanceof Boolean) {
            return (Boolean)value;
        }
        return false;
    }

    /**
     * Возвращает строку, отступленную вправо на указанное количество позиций.
     */
    public String getCodeWithGap(String origin, int col) {
        StringBuilder sb = new StringBuilder(origin);
        for (int k = 0; k < col; k++) {
            sb.insert(0, " ");
        }
        return sb.toString();
    }

    /**
     * Возвращает текстовую интерпретацию целого числа.
     * @param i число
     * @param unitMode добавлять ли слово «целая»/«целых»
     * @param wordCase род числительного, если слово не добавляется
     * @return текстовую интерпретацию числа.
     */
    private String integerToVerbal(BigInteger i, boolean unitMode, int wordCase) {
        NumberToWords nwb = new NumberToWords(i);

        // In fractional mode the integer is spelled in the feminine form to agree with
        // "целая"/"целых".
        String integralPart = unitMode ? nwb.getForm(1)
                : nwb.getForm(wordCase);
        if (unitMode) {
            return integralPart + " "
                    + (nwb.getPluralForm() == 0 ? "целая" : "целых");
        }
        return integralPart;
    }

    /**
     * Возвращает текстовое представление дробной части.
     *
     * @param fraction дробная часть.
     * @return дробная часть прописью с названием разряда.
     */
    private String fractionToVerbal(String fraction) {
        // Only 15 place names exist, so a longer fraction would run past the end of the arrays.
        if (fraction.length() > 15) {
            throw new IllegalArgumentException("Длина дробной части не должна"
                    + " превышать 15 символов.");
        }
        NumberToWords nwb = new NumberToWords(fraction);
        String fractionalPart = nwb.getForm(1);

        String[] ords = new String[]{"десятая", "сотая", "тысячная",
            "десятитысячная", "стотысячная", "миллионная", "десятимиллионная",
            "стомиллионная", "миллиардная", "десятимиллиардная",
            "стомиллиардная", "триллионная", "десятитриллионная",
            "стотриллионная", "квадриллионная"};

        String genOrds[] = new String[]{"десятых", "сотых", "тысячных",
            "десятитысячных", "стотысячных", "миллионных", "десятимиллионных",
            "стомиллионных", "миллиардных", "десятимиллиардных",
            "стомиллиардных", "триллионных", "десятитриллионных",
            "стотриллионных", "квадриллионных"};

        // The number of fraction digits picks the place name, e.g. "25" has length 2, which
        // selects "сотых".
        int exp = fraction.length() - 1;
        return fractionalPart
                + " "
                + (nwb.getPluralForm() == 0 ? ords[exp]
                        : genOrds[exp]);
    }

    /**
     * Добавляет к числу слово в форме, соответствующей падежу.
     *
     * @param number число, стоящее перед именуемой сущностью.
     * @param wordCase падеж добавляемой сущности.
     * @param withInflection формы слова.
     * @return число с добавленным словом.
     */
    private String appendInflection(String number, int wordCase, String... withInflection) {
        // wordCase must be a valid index into the forms; callers pass three forms, so it must be 0
        // to 2.
        return number + " " + withInflection[wordCase];
    }

    /**
     * Преобразует денежную сумму в текстовый эквивалент.
     *
     * @param amount  денежная сумма.
     * @param printZeroFractional признак печати нулевой дробной части.
     * @return числительное с заглавной буквы.
     */
    private String amountToVerbal(BigDecimal amount, boolean printZeroFractional, String langCode) {
        return amountToVerbal(amount, printZeroFractional, langCode, 0);
    }
    /**
     * Преобразует денежную сумму в текстовый эквивалент.
     *
     * @param amount  денежная сумма.
     * @param printZeroFractional признак печати нулевой дробной части.
     * @param langCode код языка локализации. Если русский, то применяется русский числительный,
     * иначе - английский.
     * @param unitMode род русского числительного ({@code 1} - женский).
     * @return числительное с заглавной буквы; пустая строка для отрицательной суммы или null.
     */
    private String amountToVerbal(BigDecimal amount, boolean printZeroFractional, String langCode,
                                  int unitMode) {
        // A negative or null amount gives an empty string instead of words.
        if (amount == null || amount.signum() < 0) {
            return "";
        }

        BigInteger gen = amount.toBigInteger();
        String generalPart = "ru".equals(langCode)
                ? new NumberToWords(gen).getForm(unitMode)
                : new EnglishNumberWords(gen).toString();
        if (!generalPart.isEmpty()) {
            generalPart = generalPart.substring(0, 1).toUpperCase() + generalPart.substring(1);
        }
        BigDecimal fractionalPart = amount.remainder(BigDecimal.ONE);
        String label;
        if (!printZeroFractional && fractionalPart.compareTo(BigDecimal.ZERO) == 0) {
            label = "";
        } else {
            // The denominator is 10 raised to the scale, e.g. 12.05 gives "05/100"; Math.pow cast
            // to int overflows once the scale exceeds 9.
            int exp = (int) Math.pow(10, fractionalPart.scale());
            // substring(2) drops the leading "0." of the remainder, which is non-negative since
            // negative amounts were already rejected. A scale of 0 leaves "0" as it is.
            String fraction = fractionalPart.toString();
            label = (fraction.length() > 2 ? fraction.substring(2) : fraction) + "/" + exp;
        }
        return (generalPart + ' ' + label).trim();
    }
}
