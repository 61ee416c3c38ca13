/*
 * Lays out and draws the bank stamp while a report is filled. evaluate turns every field
 * expression of the design component into a value stored under its key, prepare stacks centered
 * text elements built from those values and reports the total height, and fill wraps the prepared
 * elements in a bordered frame 170 wide. The calls must run in that order, because prepare reads
 * the fieldValues filled by evaluate and fill reuses the stampElements and stampHeight set by
 * prepare. Which lines appear depends on the operation type, the stamp status, the signer data and
 * the key fields, and the stamp keeps a 5-unit margin at top and bottom.
 */
package com.melrinia.ibank.export.components.corporatebankstamp;

import com.melrinia.ibank.export.StampStatus;
import com.melrinia.ibank.export.PrintTextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.component.BaseFillComponent;
import net.sf.jasperreports.engine.component.FillPrepareResult;
import net.sf.jasperreports.engine.fill.JRTemplateFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

public class CorporateBankStampFillComponent extends BaseFillComponent {

    /**
     * Height limit passed to prepare; makeStampElements subtracts each placed element's height
     * from it, so later lines are sized against the space that remains.
     */
    private int availableHeight;

    /**
     * STAMP_WIDTH is the width of the frame and of each full-width line; FIELD_HEIGHT is the
     * starting height of each text element before PrintTextUtils resizes it.
     */
    private static final int STAMP_WIDTH = 170;
    private static final int FIELD_HEIGHT = 11;

    private CorporateBankStampComponent component;
    /**
     * Evaluated values stored under the component's upper-case expression keys; evaluate
     * overwrites entries but never clears the map.
     */
    private Map fieldValues = new HashMap();

    /**
     * Results of the last prepare call, read by fill.
     */
    private int stampHeight = 0;
    private List stampElements = new ArrayList();

    /**
     * Uses the same design component but starts with empty values and elements, so the copy has to
     * be evaluated and prepared on its own.
     */
    public CorporateBankStampFillComponent(CorporateBankStampFillComponent fillComponent) {
        this(fillComponent.getComponent());
    }

    public CorporateBankStampFillComponent(CorporateBankStampComponent component) {
        this.component = component;
    }

    public void evaluate(byte evalType) throws JRException {
        Set entries = this.component.getFieldExpressions().entrySet();
        for(Object entry : entries) {
            Map.Entry me = (Map.Entry) entry;
            JRExpression expr = (JRExpression) me.getValue();
            // Values keep their evaluated types: the layout casts STAMP_STATUS to StampStatus and
            // the other keys to String, so the expressions must yield those types.
            Object value = this.fillContext.evaluate(expr, evalType);
            fieldValues.put(me.getKey(), value);
        }
    }

    public FillPrepareResult prepare(int availableHeight) {
        this.availableHeight = availableHeight;
        makeStampElements();
        // Reports the height computed by makeStampElements as the stretch height, with the
        // overflow flag set to false.
        return FillPrepareResult.printStretch(this.stampHeight, false);
    }

    public JRPrintElement fill() {
        final JRComponentElement componentElement = this.fillContext.getComponentElement();

        JRTemplateFrame frameTemplate = new JRTemplateFrame(this.fillContext.getElementOrigin(), this.fillContext.getDefaultStyleProvider());
        // A border of width 1 on all four sides is set before deduplicate, so the shared template
        // already carries it.
        PrintTextUtils.setBoxPenWidths(frameTemplate, 1f, 1f, 1f, 1f);

        // deduplicate may return an existing equal template, and the returned one is what the
        // print frame must use.
        frameTemplate = deduplicate(frameTemplate);

        final JRTemplatePrintFrame frame = new JRTemplatePrintFrame(frameTemplate, fillContext.getPrintElementOriginator());

        frame.addElements(stampElements);

        frame.setX(componentElement.getX());
        // X comes from the design element; Y is the current print position given by the fill
        // context.
        frame.setY(this.fillContext.getElementPrintY());

        frame.setWidth(STAMP_WIDTH);
        // The height is stampHeight from the last prepare, so calling fill with no preceding
        // prepare gives a frame of height zero.
        frame.setHeight(stampHeight);

        return frame;
    }

    /**
     * Обозначения:
     *
     * BANK_BIC        - БИК банка
     * BANK_ACC        - Номер корсчета банка
     * BANK_NAME       - Наименование банка
     * OWNER_KEY_INF   - ФИО владельца подписи
     * STAMP_DATE      - Дата отметки
     * OPER_TYPE       - Тип операции
     * STAMP_STATUS    - Статус документа
     * CHECK_SIGNS_RES - Результат проверки подписей
     *
     */
    private void makeStampElements() {
        // A new list on each call, so a repeated prepare does not append a second set of lines.
        this.stampElements = new ArrayList();

        // yOffset is the top of the next element and starts below a 5-unit top margin; every line
        // except the date is full width at x 0.
        int yOffset = 5;
        int xOffset = 0;

        JasperReportsContext context = fillContext.getFiller().getJasperReportsContext();
        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();

        JRBasePrintText bankNameTextElement = PrintTextUtils.createPrintText(
                defaultStyleProvider, xOffset, yOffset, STAMP_WIDTH, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, (String) fieldValues.get("BANK_NAME"));

        // The bank name is resized with wrapText, unlike the later lines, which use
        // adjustTextHeight; its resulting height then moves yOffset down and is subtracted from
        // the remaining space.
        PrintTextUtils.wrapText(context, bankNameTextElement, availableHeight);

        yOffset += bankNameTextElement.getHeight();
        availableHeight -= bankNameTextElement.getHeight();

        stampElements.add(bankNameTextElement);

        // добавляем статус
        final StampStatus stampStatus = (StampStatus) fieldValues.get("STAMP_STATUS");

        // A non-empty custom status replaces the status print name; without one, STAMP_STATUS must
        // hold a StampStatus, because getPrintName is called on it.
        String customStatus = (String) fieldValues.get("STAMP_CUSTOM_STATUS");
        if(PrintTextUtils.isNullOrEmpty(customStatus)) {
            customStatus = stampStatus.getPrintName();
        }

        JRBasePrintText statusElement = PrintTextUtils.createPrintText(
                defaultStyleProvider, xOffset, yOffset, STAMP_WIDTH, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, customStatus);

        PrintTextUtils.adjustTextHeight(context, statusElement, availableHeight);

        yOffset += statusElement.getHeight();
        availableHeight -= statusElement.getHeight();

        stampElements.add(statusElement);

        // добавляем ключ владельца документа
        final String operType = (String) fieldValues.get("OPER_TYPE");
        // hasOperType is used again in three later conditions.
        final boolean hasOperType = !PrintTextUtils.isNullOrEmpty(operType);

        final String ownerKeyInf = (String) fieldValues.get("OWNER_KEY_INF");
        // The signer line needs non-empty owner data plus either an operation type or one of the
        // statuses EXECUTED, SENT or REJECTED; for example, owner data with no operation type and
        // a status outside that list prints no signer line.
        if(!PrintTextUtils.isNullOrEmpty(ownerKeyInf) && (hasOperType || Arrays.asList(new StampStatus[] {
                StampStatus.EXECUTED,
                StampStatus.SENT,
                StampStatus.REJECTED,
        }).contains(stampStatus))) {
            JRBasePrintText ownerKeyInfTextElement = PrintTextUtils.createPrintText(
                    defaultStyleProvider, xOffset, yOffset, STAMP_WIDTH, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, ownerKeyInf);

            PrintTextUtils.adjustTextHeight(context, ownerKeyInfTextElement, availableHeight);

            // One extra unit of space follows the signer line.
            yOffset += ownerKeyInfTextElement.getHeight() + 1;
            availableHeight -= ownerKeyInfTextElement.getHeight() + 1;

            stampElements.add(ownerKeyInfTextElement);
        }

        // добавляем дату отметки
        final String stampDate = (String) fieldValues.get("STAMP_DATE");
        if(PrintTextUtils.isNotEmpty(stampDate)) {
            // The date box is 100 wide at x 35, which centers it in the 170-wide stamp (35 + 100 +
            // 35); it gets its own 1-unit border, and 2 units of space follow it.
            JRBasePrintText currentDateTextElement = PrintTextUtils.createPrintText(
                    defaultStyleProvider, 35, yOffset, 100, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, stampDate);

            PrintTextUtils.setBoxPenWidths(currentDateTextElement, 1f, 1f, 1f, 1f);

            PrintTextUtils.adjustTextHeight(context, currentDateTextElement, availableHeight);

            yOffset += currentDateTextElement.getHeight() + 2;
            availableHeight -= (currentDateTextElement.getHeight() + 2);

            stampElements.add(currentDateTextElement);
        }

        // Если тип операции не указан, или он равен "D",
        // или указан ключ владельца документа,
        // добавляем БИК и номер корсчета
        if(!hasOperType || "D".equals(operType) || !PrintTextUtils.isNullOrEmpty(ownerKeyInf)) {
            // Within this block, the BIC line and the account line are each skipped when their
            // value is empty; otherwise they are prefixed with their label.
            final String bankBicValue = (String) fieldValues.get("BANK_BIC");
            String bankBicText = PrintTextUtils.isNullOrEmpty(bankBicValue) ? null : "БИК " + bankBicValue;
            if(bankBicText != null) {
                JRBasePrintText bankBicTextElement = PrintTextUtils.createPrintText(
                        defaultStyleProvider, xOffset, yOffset, STAMP_WIDTH, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, bankBicText);

                PrintTextUtils.adjustTextHeight(context, bankBicTextElement, availableHeight);

                yOffset += bankBicTextElement.getHeight();
                availableHeight -= bankBicTextElement.getHeight();

                stampElements.add(bankBicTextElement);
            }

            final String bankAccValue = (String) fieldValues.get("BANK_ACC");
            String bankAccText = PrintTextUtils.isNullOrEmpty(bankAccValue) ? null : "К/с " + bankAccValue;
            if(bankAccText != null) {
                JRBasePrintText bankAccTextElement = PrintTextUtils.createPrintText(
                        defaultStyleProvider, xOffset, yOffset, STAMP_WIDTH, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, bankAccText);

                PrintTextUtils.adjustTextHeight(context, bankAccTextElement, availableHeight);

                yOffset += bankAccTextElement.getHeight();
                availableHeight -= bankAccTextElement.getHeight();

                stampElements.add(bankAccTextElement);
            }
        }

        // добавляем результат проверки подписей
        if((hasOperType && !PrintTextUtils.isNullOrEmpty(ownerKeyInf))
                || !PrintTextUtils.isNullOrEmpty((String) fieldValues.get("KEY_0"))
                || !PrintTextUtils.isNullOrEmpty((String) fieldValues.get("KEY_1"))) {

            // Reached when an operation type and owner data are both present, or when KEY_0 or
            // KEY_1 is non-empty. CHECK_SIGNS_RES must be not_checked, true or false: any other
            // text throws IllegalArgumentException, and null makes the string switch throw
            // NullPointerException.
            final String checkSignRes = (String) fieldValues.get("CHECK_SIGNS_RES");
            final String checkSignText;

            switch(checkSignRes) {
                case "not_checked": checkSignText = "ЭП НЕ ПРОВЕРЕНА"; break;
                // For true, the singular wording is used when KEY_2 is empty and the plural
                // wording when a third key is present.
                case "true": checkSignText = PrintTextUtils.isNullOrEmpty((String) fieldValues.get("KEY_2"))
                        ? "ЭП ПОДЛИННА" : "ЭП ПОДЛИННЫ"; break;
                case "false": checkSignText = "Нарушение подлинности ЭП"; break;
                default: throw new IllegalArgumentException("Некорректный статус подписи: " + checkSignRes);
            }

            JRBasePrintText checkSignTextElement = PrintTextUtils.createPrintText(
                    defaultStyleProvider, xOffset, yOffset, STAMP_WIDTH, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, checkSignText);

            PrintTextUtils.adjustTextHeight(context, checkSignTextElement, availableHeight);

            yOffset += checkSignTextElement.getHeight();
            availableHeight -= checkSignTextElement.getHeight();

            stampElements.add(checkSignTextElement);
        }

        // Adds the 5-unit bottom margin. Example, if every text keeps height 11: 5 + 11 name + 11
        // status + 12 signer + 13 date + 11 BIC + 11 account + 11 check = 85, so stampHeight is
        // 90.
        this.stampHeight = yOffset + 5;
    }

    /**
     * Used by the copy constructor to build a new fill component around the same design object.
     */
    public CorporateBankStampComponent getComponent() {
        return this.component;
    }
}
