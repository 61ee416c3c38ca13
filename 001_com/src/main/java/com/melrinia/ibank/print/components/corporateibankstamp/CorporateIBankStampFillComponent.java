/*
 * Turns a corporate signature stamp into a bordered print frame while a report is filled. evaluate
 * first turns each field expression of the design component into a string kept in fieldValues.
 * prepare then reads the report locale, stacks header, footer row, key rows and validity rows as
 * text elements from y = 0, and reports the resulting height. fill finally wraps those elements in
 * a frame at the component's position. The calls must run in that order, because prepare reads
 * fieldValues and fill reads stampElements, stampWidth and stampHeight, while availableHeight is a
 * shared budget each added row reduces.
 */
package com.melrinia.ibank.print.components.corporateibankstamp;

import com.melrinia.ibank.print.components.ComponentsUtils;

import java.awt.Font;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.component.BaseFillComponent;
import net.sf.jasperreports.engine.component.FillPrepareResult;
import net.sf.jasperreports.engine.fill.JRTemplateFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;

import static com.melrinia.ibank.print.components.ComponentsUtils.addBorder;
import static com.melrinia.ibank.print.components.ComponentsUtils.getLocalizedMessage;
import static com.melrinia.ibank.print.components.ComponentsUtils.makeTextField;
import static com.melrinia.ibank.print.components.ComponentsUtils.notEmpty;
import static com.melrinia.ibank.print.components.ComponentsUtils.stretchTextFieldWithTextWrappingInTheWords;

public class CorporateIBankStampFillComponent extends BaseFillComponent {

    // Константы, задающие размеры габаритов для печати
    private static final int BODY_FIELD_HEIGHT = 9;
    /**
     * Header, footer and validity rows start at 11 and add STAMP_PADDING, giving fixed rows of 13;
     * only the header can grow beyond that when its text wraps.
     */
    private static final int HEADER_FOOTER_FIELD_HEIGHT = 11;
    private static final int STAMP_TEXT_LEFT_PADDING = 3;
    private static final int STAMP_PADDING = 2;


    /**
     * Total stamp height, taken as the y offset after the last row; it sizes both the prepare
     * result and the printed frame.
     */
    private int stampHeight;
    /**
     * Copied from the component element's width; every column width below is derived from it.
     */
    private int stampWidth;
    /**
     * Height still free for the stamp; set in prepare and reduced by each added row, so later text
     * fields can stretch only into what is left.
     */
    private int availableHeight;
    private CorporateIBankStampComponent component;
    /**
     * Shared by all evaluate calls; each call overwrites values by key and never clears the map.
     */
    private Map<String, String> fieldValues = new HashMap<String, String>();
    /**
     * Rebuilt as a new list on each prepare, so a repeated prepare does not carry over elements
     * from an earlier layout.
     */
    private List<JRPrintElement> stampElements;

    private Locale locale;

    /**
     * Создает заполняемый компонент электронной подписи
     * на основе заполняемой копии данного компонента
     *
     * @param fillCopy Заполняемая копия
     */
    public CorporateIBankStampFillComponent(CorporateIBankStampFillComponent fillCopy) {
        // Only the design component is taken from the copy; the new instance starts with empty
        // fieldValues and no stamp elements.
        this(fillCopy.getComponent());
    }

    /**
     * Создает заполняемый компонент электронной подписи
     * на основе компонента для отчета
     *
     * @param component Компонент отчета
     */
    public CorporateIBankStampFillComponent(CorporateIBankStampComponent component) {
        this.component = component;
    }

    /**
     * Получает символьные значения для всех програмно-управляемых параметров,
     * сохраняя их в <code>this.fieldValues</code>
     *
     * @param evaluation Тип вызова оценки выражений
     * @throws JRException
     */
    @Override
    public void evaluate(byte evaluation) throws JRException {
        for (Map.Entry<String, JRExpression> entry : component.getFieldExpressions().entrySet()) {
            Object evaluated = fillContext.evaluate(entry.getValue(), evaluation);
            // A null result stays null instead of becoming the text "null"; any other object is
            // stored as its String.valueOf text.
            String value = evaluated == null ? null : String.valueOf(evaluated);
            fieldValues.put(entry.getKey(), value);

        }
    }

    /**
     * Подготавливает данные для печатного элемента компонента
     * ЭП и рассчитывает их размеры для располагаемой высоты печати.
     *
     * @param availableHeight Располагаемая высота печати
     * @return Результат подготовки для высоты, расчитанной на основе печатного элемента
     */
    @Override
    public FillPrepareResult prepare(int availableHeight) {
        this.availableHeight = availableHeight;
        // The locale is read from the master filler's parameter values under REPORT_LOCALE and
        // used for every localized message of the stamp.
        locale = (Locale) fillContext.getFiller().getMasterFiller().getParameterValuesMap().get(JRParameter.REPORT_LOCALE);
        makeStampElements();
        // The false argument tells the engine the stamp does not overflow, so the whole stamp is
        // printed at stampHeight.
        return FillPrepareResult.printStretch(stampHeight, false);
    }

    /**
     * Формирует печатные элементы штампа ЭП
     */
    private void makeStampElements() {
        stampElements = new ArrayList<>();
        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();
        Font serifBold = new Font("Serif", Font.BOLD, 8);

        // A non-empty OPER_TYPE selects the signed-operation layout, which uses SIGN_TS, OPERID
        // and KEY_ID in place of iBANK_SYSTEM_DATE, DOC_ID and the key fields.
        boolean signedOperationExists = notEmpty(fieldValues.get("OPER_TYPE"));
        // A non-empty KEY_2 switches the authentic status text from the esAuthentic message to the
        // essAuthentic message.
        boolean keySignerExists = notEmpty(fieldValues.get("KEY_2"));
        String customHeader = fieldValues.get("CUSTOM_HEADER");
        boolean customHeaderExists = notEmpty(customHeader);
        stampWidth = fillContext.getComponentElement().getWidth();

        String checkSignsStatusText;
        String checkSignsResult = fieldValues.get("CHECK_SIGNS_RES");
        // Only "true", "false" and "not_checked" are accepted; any other text throws
        // IllegalArgumentException, and a null value makes the String switch throw
        // NullPointerException before any case is tested.
        switch (checkSignsResult) {
            case "true":
                checkSignsStatusText = keySignerExists ? getLocalizedMessage("essAuthentic", locale) : getLocalizedMessage("esAuthentic", locale);
                break;
            case "false":
                // The leading line break puts the failure message on its own line inside the
                // wrapped header.
                checkSignsStatusText = "\n" + getLocalizedMessage("esAuthenticationFailed", locale);
                break;
            case "not_checked":
                checkSignsStatusText = getLocalizedMessage("esNotChecked", locale);
                break;
            default:
                throw new IllegalArgumentException("Некорректный статус подписи: " + checkSignsResult);
        }

        // Three parts joined by single spaces: the custom header or the default system caption,
        // then SIGN_TS or iBANK_SYSTEM_DATE, then the status text; for example a custom header
        // with a signed operation reads header, sign time, status.
        String headerText = (customHeaderExists ? customHeader : getLocalizedMessage("deliveredByIbank2System", locale)) + " "
                + (signedOperationExists ? fieldValues.get("SIGN_TS") : fieldValues.get("iBANK_SYSTEM_DATE")) + " " + checkSignsStatusText;
        JRBasePrintText header = makeTextField(defaultStyleProvider, 0, 0, stampWidth, HEADER_FOOTER_FIELD_HEIGHT, serifBold, headerText);

        // The header wraps by words and may grow up to availableHeight before the padding is
        // added, so a long header pushes every later row down.
        stretchTextFieldWithTextWrappingInTheWords(fillContext.getFiller().getJasperReportsContext(), header, availableHeight);
        header.setHeight(header.getHeight() + STAMP_PADDING);
        setLeftTopPadding(header);
        addBorder(header, 0, 0, 0, 0.5f);
        stampElements.add(header);
        // The footer row starts directly under the header, whatever height it stretched to.
        int footerOffsetY = header.getHeight();
        availableHeight -= footerOffsetY;

        String docIdText = signedOperationExists ? fieldValues.get("OPERID") : fieldValues.get("DOC_ID");
        docIdText = docIdText == null ? "" : docIdText;
        // The footer row splits the width 45 to 55; the cast truncates and printDateWidth takes
        // the rest, so both cells always fill stampWidth exactly, e.g. 201 gives 90 and 111.
        int docIdWidth = (int) (stampWidth * 0.45);

        int printDateWidth = stampWidth - docIdWidth;
        JRBasePrintText docId = makeTextField(defaultStyleProvider, 0, footerOffsetY, docIdWidth, HEADER_FOOTER_FIELD_HEIGHT, serifBold, getLocalizedMessage("documentId", locale) + docIdText);
        // Footer cells are not stretched and keep this fixed height of 13 whatever their text.
        docId.setHeight(HEADER_FOOTER_FIELD_HEIGHT + STAMP_PADDING);
        setLeftTopPadding(docId);
        addBorder(docId, 0, 0, 0.5f, 0.5f);
        stampElements.add(docId);


        JRBasePrintText printDate = makeTextField(defaultStyleProvider, docIdWidth, footerOffsetY, printDateWidth, HEADER_FOOTER_FIELD_HEIGHT, serifBold, getLocalizedMessage("print", locale) + fieldValues.get("CURRENT_TIME"));
        printDate.setHeight(HEADER_FOOTER_FIELD_HEIGHT + STAMP_PADDING);
        setLeftTopPadding(printDate);
        addBorder(printDate, 0, 0, 0, 0.5f);
        stampElements.add(printDate);
        // Both footer cells share one row, so only the print date cell's height is subtracted and
        // added to the offset.
        availableHeight = availableHeight - printDate.getHeight();
        footerOffsetY += printDate.getHeight();

        // The body returns the y offset after its last row, which becomes the stamp's total
        // height.
        stampHeight = fillStampBody(defaultStyleProvider, signedOperationExists, footerOffsetY);
    }

    /**
     * Формирует готовый для печати элемент-фрейм
     *
     * @return Элемент-фрейм
     */
    @Override
    public JRPrintElement fill() {
        // The frame draws a full 1.0 line on all four sides around the stamp, while the inner
        // cells carry only thin 0.5 lines.
        JRTemplateFrame frame = new JRTemplateFrame(
                fillContext.getElementOrigin(),
                fillContext.getDefaultStyleProvider());
        addBorder(frame, 1.0f, 1.0f, 1.0f, 1.0f);
        // The template returned by deduplicate replaces the local one and is the one handed to the
        // print frame.
        frame = deduplicate(frame);
        JRTemplatePrintFrame printFrame
                = new JRTemplatePrintFrame(frame, fillContext.getPrintElementOriginator());
        // Child elements keep coordinates relative to the frame starting at 0, 0; only the frame
        // itself gets report coordinates below.
        printFrame.addElements(stampElements);
        printFrame.setX(fillContext.getComponentElement().getX());
        printFrame.setY(fillContext.getElementPrintY());
        printFrame.setWidth(stampWidth);
        printFrame.setHeight(stampHeight);

        return printFrame;
    }

    /**
     * Получает компонент, из которого был получен данный компонент заполнения
     *
     * @return Исходный компонент отчета
     */
    public CorporateIBankStampComponent getComponent() {
        return component;
    }

    /**
     * Формирование тела с данными о ключах ЭП
     *
     * @param defaultStyleProvider Стиль для задания
     * @param signedOperationExists Признак наличия подписанной операции
     * @param footerOffsetY Текущий смещение по координатам для заполняемой области
     * @return Текущий смещение по координатам для заполняемой области после заполнения тела
     */
    private int fillStampBody(JRDefaultStyleProvider defaultStyleProvider,
                              boolean signedOperationExists,
                              int footerOffsetY) {
        // Each entry pairs the labelled key text with the signer name printed beside it; list
        // order is printing order.
        List<Map.Entry<String, String>> keyDataList = new ArrayList<>();
        String keyPrefix = ComponentsUtils.getLocalizedMessage("esId138I", locale);
        // A signed operation prints at most one row, KEY_ID with SIGNER_NAME, and only when KEY_ID
        // is non-empty.
        if (signedOperationExists) {
            String keyId = fieldValues.get("KEY_ID");
            if (notEmpty(keyId)) {
                keyDataList.add(new AbstractMap.SimpleEntry<>(keyPrefix + keyId, fieldValues.get("SIGNER_NAME")));
            }
        } else {
            // For TYPE "EDS" a first row is always added: KEY_1 with SIGNER_NAME_1 when KEY_1 is
            // non-empty, otherwise KEY_0 with an empty signer name.
            if ("EDS".equals(fieldValues.get("TYPE"))) {
                String key0 = fieldValues.get("KEY_0");
                String key1 = fieldValues.get("KEY_1");
                String key2 = fieldValues.get("KEY_2");
                String key3 = fieldValues.get("KEY_3");

                if (notEmpty(key1)) {
                    keyDataList.add(new AbstractMap.SimpleEntry<>(keyPrefix + key1, fieldValues.get("SIGNER_NAME_1")));
                } else {
                    keyDataList.add(new AbstractMap.SimpleEntry<>(keyPrefix + key0, ""));
                }
                if (notEmpty(key2)) {
                    keyDataList.add(new AbstractMap.SimpleEntry<>(keyPrefix + key2, fieldValues.get("SIGNER_NAME_2")));
                }
                // Boolean.valueOf gives true only for the text "true" in any letter case, so a
                // null or any other PRINT_THIRD_SIGN value leaves out the third key.
                if (Boolean.valueOf(fieldValues.get("PRINT_THIRD_SIGN")) && notEmpty(key3)) {
                    keyDataList.add(new AbstractMap.SimpleEntry<>(keyPrefix + key3, fieldValues.get("SIGNER_NAME_3")));
                }
            } else {
                String key = fieldValues.get("KEY");
                if (notEmpty(key)) {
                    keyDataList.add(new AbstractMap.SimpleEntry<>(keyPrefix + key, fieldValues.get("SIGNER_NAME")));
                }
            }
        }
        // With no rows the body adds nothing and the stamp ends right after the footer row.
        if (keyDataList.isEmpty()) {
            return footerOffsetY;
        }

        // Example: stampWidth 200 gives a 96-unit left column for the signer name and a 104-unit
        // right column for the key text.
        int keyNameWidth = (int) (stampWidth * 0.48);
        int keyIdWidth = stampWidth - keyNameWidth;
        Font serifBoldSmall = new Font("Serif", Font.BOLD, 7);

        int keyNumber = 1;
        JasperReportsContext jasperReportsContext = fillContext.getFiller().getJasperReportsContext();
        // keyNumber is the entry's position in keyDataList, not its key slot: when KEY_2 is empty
        // but the third key is printed, that row reads VALIDITY_FROM_2 and VALIDITY_TO_2.
        for (Map.Entry<String, String> e : keyDataList) {
            // The field named keyName shows the entry's key text in the right column and is not
            // stretched.
            JRBasePrintText keyName = makeTextField(defaultStyleProvider, keyNameWidth, footerOffsetY, keyIdWidth, BODY_FIELD_HEIGHT, serifBoldSmall, e.getKey());
            setLeftTopPadding(keyName);
            stampElements.add(keyName);
            // The field named keyId shows the signer name in the left column and wraps by words,
            // so its height alone sets the row height.
            JRBasePrintText keyId = makeTextField(defaultStyleProvider, 0, footerOffsetY, keyNameWidth, BODY_FIELD_HEIGHT, serifBoldSmall, e.getValue());
            stretchTextFieldWithTextWrappingInTheWords(jasperReportsContext, keyId, availableHeight);
            setLeftTopPadding(keyId);
            stampElements.add(keyId);
            int maxElementHeight = keyId.getHeight();
            footerOffsetY += maxElementHeight;
            availableHeight -= maxElementHeight;

            String validityFrom = fieldValues.get("VALIDITY_FROM_" + keyNumber);
            // A validity row follows a key row only when its VALIDITY_FROM value is non-empty;
            // VALIDITY_TO is read only then and passed on as it is.
            if (notEmpty(validityFrom)) {
                String validityTo = fieldValues.get("VALIDITY_TO_" + keyNumber);
                footerOffsetY = fillValidityKey(defaultStyleProvider, serifBoldSmall, footerOffsetY, validityFrom, validityTo);
            }
            keyNumber++;
        }
        return footerOffsetY;
    }

    /**
     * Заполнению информации о действии ключа
     *
     * @param defaultStyleProvider Стиль для задания
     * @param font Шрифт секции ключа
     * @param footerOffsetY Текущее смещение по высоте
     * @param validityFrom Начальная дата действия ключа в строковом представлении
     * @param validityTo Конечная дата действия ключа в строковом представлении
     * @return Смещение по высоте, которое начинается после заполненния информации о действии ключа
     */
    private int fillValidityKey(JRDefaultStyleProvider defaultStyleProvider, Font font, int footerOffsetY, String validityFrom, String validityTo) {
        // Spans the whole stamp width and formats the validityKey message with the from and to
        // strings as its arguments.
        JRBasePrintText validityPrint = makeTextField(defaultStyleProvider, 0, footerOffsetY, stampWidth, HEADER_FOOTER_FIELD_HEIGHT, font, getLocalizedMessage("validityKey", locale, validityFrom, validityTo));
        validityPrint.setHeight(HEADER_FOOTER_FIELD_HEIGHT + STAMP_PADDING);
        addBorder(validityPrint, 0, 0, 0, 0.5f);
        setLeftTopPadding(validityPrint);
        stampElements.add(validityPrint);
        footerOffsetY += validityPrint.getHeight();
        // Keeps availableHeight in step with the offset so later signer names can stretch only
        // into the remaining height.
        availableHeight -= validityPrint.getHeight();
        return footerOffsetY;
    }

    /**
     * Изменяет левый/верхний отступ текста в текстовом поле,
     * что дает возможность печатному полю отображать данные
     * ближе к левому краю поля
     *
     * @param textField Поле для задания отступов
     */
    private void setLeftTopPadding(JRBasePrintText textField) {
        // Moves text 3 units in from the left edge and 2 down from the top.
        textField.getLineBox().setLeftPadding(STAMP_TEXT_LEFT_PADDING);
        textField.getLineBox().setTopPadding(STAMP_PADDING);
    }
}
