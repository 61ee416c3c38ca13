package com.melrinia.ibank.print.components;

import java.awt.Font;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import net.sf.jasperreports.engine.JRBoxContainer;
import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JRPropertiesHolder;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRStyledTextAttributeSelector;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.fill.JRMeasuredText;
import net.sf.jasperreports.engine.fill.JRTextMeasurer;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.VerticalTextAlignEnum;
import net.sf.jasperreports.engine.util.JRStyledText;
import net.sf.jasperreports.engine.util.JRStyledTextParser;
import net.sf.jasperreports.engine.util.JRStyledTextUtil;
import net.sf.jasperreports.engine.util.JRTextMeasurerUtil;

/**
 * Вспомогательные методы для работы с бифитовскими компонентами печати
 *
 */
public class ComponentsUtils {

    /**
     * MessageFormat pattern for a PNG data URI, where {0} is the Base64 payload.
     */
    public static final String BASE64_IMAGE_ENCODED = "data:image/png;base64,{0}";
    private static final String USER_DATA = "user-data";
    private static final String BANK_DATA = "bank-data";

    /**
     * Осуществляет замер текста заданного textField
     *
     * @param reportsContext контекст печати
     * @param textField      поле для печати текста
     * @param availableStretchHeight доступное максимальное увеличение высоты поля
     * @param isPrintable может ли текст выходить за пределы доступной высоты
     * @return результат замера (высота текста / точки разрыва / итд)
     */
    public static JRMeasuredText measureTextField(JasperReportsContext reportsContext, JRPrintText textField,
                                                  int availableStretchHeight, boolean isPrintable) {
        JRStyledText styledText =  createStyledText(reportsContext, textField);

        JRTextMeasurerUtil measurerUtil = JRTextMeasurerUtil.getInstance(reportsContext);
        JRTextMeasurer measurer = measurerUtil.createTextMeasurer(textField);

        // Measuring starts at offset 0. isPrintable lets the measurer report text taller than
        // availableStretchHeight.
        return measurer.measure(styledText, 0, availableStretchHeight, false, isPrintable);
    }

    /**
     * Выполняет разрешение выражения для получения параметра из user-data
     *
     * @param key ключ параметра
     * @return имя параметра, которое может быть использовано в качестве выражения для извлечения параметра из карты
     */
    public static String makeUserDataExpression(String key) {
        // The quoted braces print as literal braces. For example, key "inn" gives
        // $F{user-data}.get("inn").
        return MessageFormat.format("$F'{'{0}'}'.get(\"{1}\")", USER_DATA, key);
    }

    /**
     * Выполняет разрешение выражения для получения параметра из bank-data
     *
     * @param key ключ параметра
     * @return имя параметра, которое может быть использовано в качестве выражения для извлечения параметра из карты
     */
    public static String makeBankDataExpression(String key) {
        // Same form as the user-data expression, for example $F{bank-data}.get("inn").
        return MessageFormat.format("$F'{'{0}'}'.get(\"{1}\")", BANK_DATA, key);
    }

    /**
     * Осуществляет добавление границ полю заданному полю
     *
     * @param box  поле для которого устанавливаются стили границ
     * @param left левая
     * @param top  верхняя
     * @param rght правая
     * @param bot  нижняя
     */
    public static void addBorder(JRBoxContainer box, float left, float top, float rght, float bot) {
        JRLineBox lineBox = box.getLineBox();
        lineBox.getLeftPen().setLineWidth(left);
        lineBox.getTopPen().setLineWidth(top);
        lineBox.getRightPen().setLineWidth(rght);
        lineBox.getBottomPen().setLineWidth(bot);
    }

    /**
     * Оболочка для создания JRBasePrintText {@see makeTextField}
     */
    public static JRBasePrintText makeTextField(JRDefaultStyleProvider defaultStyleProvider,
                                 int x, int y, int width, int height, String text) {
        return makeTextField(defaultStyleProvider, x, y, width, height, HorizontalTextAlignEnum.LEFT, text);
    }

    /**
     * Оболочка для создания JRBasePrintText {@see makeTextField}
     */
    public static JRBasePrintText makeTextField(JRDefaultStyleProvider defaultStyleProvider,
                                 int x, int y, int width, int height, Font font, String text){
        return makeTextField(defaultStyleProvider, x, y, width, height, HorizontalTextAlignEnum.LEFT, font, text);
    }

    /**
     * Оболочка для создания JRBasePrintText {@see makeTextField}
     */
    public static JRBasePrintText makeTextField(JRDefaultStyleProvider defaultStyleProvider,
                int x, int y, int width, int height, HorizontalTextAlignEnum hAlign, String text) {
        // The default font for these overloads is Serif bold 9.
        return makeTextField(defaultStyleProvider, x, y, width, height, hAlign, new Font("Serif", Font.BOLD, 9), text);
    }

    /**
     * Создает текстовое поле с заданными стилями
     *
     * @param styleProvider  провайдер стилей
     * @param x              координата X
     * @param y              координата Y
     * @param width          ширина
     * @param height         высота
     * @param horizontalText горизонтальное выравнивание текста
     * @param font           шрифт текста
     * @param text           сам текст
     * @return текстовое поле
     */
    public static JRBasePrintText makeTextField(JRDefaultStyleProvider styleProvider,
                                 int x, int y, int width, int height, HorizontalTextAlignEnum horizontalText, Font font, String text) {
        JRBasePrintText textField = new JRBasePrintText(styleProvider);
        textField.setX(x);
        textField.setY(y);
        textField.setText(text);
        textField.setWidth(width);
        textField.setTextHeight(height);
        // The text height starts equal to the field height; the stretch methods may change both
        // later.
        textField.setHeight(height);
        textField.setFontName(font.getName());
        textField.setFontSize((float) font.getSize());
        // A 2-point left padding keeps text off the left border.
        textField.getLineBox().setLeftPadding(2);
        textField.setVerticalTextAlign(VerticalTextAlignEnum.MIDDLE);
        textField.setHorizontalTextAlign(horizontalText);
        textField.setBold(font.isBold());
        textField.setItalic(font.isItalic());
        return textField;
    }

    /**
     * В отличие от предыдущих методов, данный метод изменяет высоту и смещение заданного TextField в зависимости от
     * количества текста внутри поля
     *
     * @param reportsContext контекст печати
     * @param textField      поле для печати текста
     * @param availableStretchHeight    доступное максимальное растягивание поля
     */
    public static void stretchTextField(JasperReportsContext reportsContext, JRPrintText textField, int availableStretchHeight) {
        JRMeasuredText measuredText = measureTextField(reportsContext, textField, availableStretchHeight, true);
        // The text is measured with overflow allowed, so textHeight can exceed the available
        // stretch.
        float textHeight = measuredText.getTextHeight();
        textField.setTextHeight(textHeight);
        // The field only grows and never shrinks below its current height.
        textField.setHeight(Math.max((int) Math.ceil(textHeight), textField.getHeight()));
        textField.setLineBreakOffsets(measuredText.getLineBreakOffsets());
    }

    /**
     * Данный метод изменяет высоту заданного TextField в зависимости от количества текста внутри поля
     * и разбивает длинные строки по пробельным символам.
     *
     * @param reportsContext контекст печати
     * @param textField      поле для печати текста
     * @param availableStretchHeight    доступное максимальное растяжение поля
     */
    public static void stretchTextFieldWithTextWrappingInTheWords(JasperReportsContext reportsContext,
                                                                  JRPrintText textField, int availableStretchHeight) {
        String text = textField.getOriginalText();
        // Empty or null text leaves the field untouched.
        if (text == null || text.isEmpty()) {
            return;
        }
        JRStyledText styledText = createStyledText(reportsContext, textField);
        JRTextMeasurer textMeasurer = new WhitespaceBreakTextMeasurer(reportsContext, textField);
        JRMeasuredText measuredText = textMeasurer.measure(styledText, 0, availableStretchHeight, false, true);
        StringBuilder newText = new StringBuilder();
        int i = 0;
        // Each offset is the length of one line, not an absolute position, so i accumulates. For
        // example, "ab cd ef" with offsets [3,3] becomes "ab \ncd \nef".
        for (short offset : measuredText.getLineBreakOffsets()) {
            newText.append(text.substring(i, offset + i));
            newText.append("\n");
            i += offset;
        }
        // Whatever follows the last break becomes the final line.
        newText.append(text.substring(i, text.length()));
        textField.setText(newText.toString());
        textField.setTextHeight(measuredText.getTextHeight());
        textField.setHeight(Math.max(textField.getHeight(), (int) Math.ceil(measuredText.getTextHeight())));

    }

    /** Копирует все свойства поля из source в target
     *
     * @param source исходный объект
     * @param target целевой объект
     */
    public static void copyProperties(JRPropertiesHolder source, JRPropertiesHolder target) {
        JRPropertiesMap sourceProps = source.getPropertiesMap();
        JRPropertiesMap targetProps = target.getPropertiesMap();
        // If either map is absent, nothing is copied. Existing target keys with the same names are
        // overwritten.
        if (sourceProps == null || targetProps == null) {
            return;
        }
        for (String key : sourceProps.getPropertyNames()) {
            targetProps.setProperty(key, sourceProps.getProperty(key));
        }
    }

    /** Пустая ли строка
     *
     * @param str строка
     * @return результат проверки
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /** Не пустая ли строка
     *
     * @param str строка
     * @return результат проверки
     */
    public static boolean notEmpty(String str) {
        return !isEmpty(str);
    }


    /** Объединяет строку с помощью разделителя joiner
     *
     * @param joiner разделитель
     * @param texts  строки для объединения
     * @return итоговая строка
     */
    public static String join(String joiner, String... texts) {
        StringBuilder sb = new StringBuilder();
        for (String each : texts) {
            if (notEmpty(each)) {
                // The joiner goes only between non-empty parts, so join(", ", "a", "", null, "b")
                // gives "a, b".
                if (notEmpty(sb.toString())){
                    sb.append(joiner);
                }
                sb.append(each);
            }
        }
        return sb.toString();
    }

    /**
     * Создает поле StyledText из заданного текстового поля и контекста печати
     *
     * @param reportsContext контекст печати
     * @param textField      поле из которого создается
     * @return StyledText текст для замера
     */
    private static JRStyledText createStyledText(JasperReportsContext reportsContext, JRPrintText textField) {
        JRStyledTextAttributeSelector attributeSelector =
                JRStyledTextAttributeSelector.getNoBackcolorSelector(reportsContext);
        JRStyledTextUtil styledTextUtil = JRStyledTextUtil.getInstance(reportsContext);
        // Truncated text is used, and null is measured as an empty string.
        String text = styledTextUtil.getTruncatedText(textField);
        if (text == null) {
            text = "";
        }

        Locale textLocale = JRStyledTextAttributeSelector.getTextLocale(textField);
        if (textLocale == null) {
            // Fields with no locale are measured with Russian rules.
            textLocale = new Locale("ru", "RU");
        }
        JRStyledText styledText =  JRStyledTextParser.getInstance().
                getStyledText(attributeSelector.getStyledTextAttributes(textField), text,
                        "styled".equals(textField.getMarkup()), textLocale);

        return styledText;
    }

    /**
     * Возвращает сообщение из ресурсов "messages" для заданной локали, подставляя в него аргументы
     *
     * @param msgKey ключ сообщения
     * @param locale локаль
     * @param args   аргументы для подстановки
     * @return отформатированное сообщение
     */
    public static String getLocalizedMessage(String msgKey, Locale locale, Object... args) {
        // ResourceBundle throws MissingResourceException if the bundle or key is absent.
        ResourceBundle localeBundle = ResourceBundle.getBundle("messages", locale);
        String message = localeBundle.getString(msgKey);
        return MessageFormat.format(message, args);
    }

}
