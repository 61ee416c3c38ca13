/*
 * Builds the printed signature stamp for a JasperReports component, a bordered frame with a header
 * line, a document ID line, a two-column block of signer names and key labels, and a print-time
 * line. The fill engine is expected to call evaluate, then prepare, then fill: evaluate turns each
 * field expression into a string in fieldValues, prepare lays out every child element from those
 * strings and records the total height, and fill wraps the stored elements in the outer frame. The
 * layout keeps availableHeight up to date as rows are added, so later text wrapping is limited to
 * what is left.
 */
package com.melrinia.ibank.export.components.corporateibankstamp;

import com.melrinia.ibank.export.ExportConstants;
import com.melrinia.ibank.export.PrintTextUtils;

import java.awt.Font;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.base.JRBasePrintFrame;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.component.BaseFillComponent;
import net.sf.jasperreports.engine.component.FillPrepareResult;
import net.sf.jasperreports.engine.fill.JRTemplateFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;

public class CorporateIBankStampFillComponent extends BaseFillComponent {
    /**
     * Starting height for each signer row; the name cell may grow through wrapping, but the key
     * cell keeps this height.
     */
    private static final int BODY_FIELD_HEIGHT = 9;
    /**
     * Starting height for the header, ID and print-date lines; the ID and print-date lines end up
     * at this plus STAMP_PADDING, which is 13.
     */
    private static final int HEADER_FOOTER_FIELD_HEIGHT = 11;

    private static final int STAMP_TEXT_LEFT_PADDING = 3;
    private static final int STAMP_PADDING = 2;
    /**
     * Set by makeStampElements to the summed heights of all rows, then reported from prepare and
     * used again in fill.
     */
    private int stampHeight;
    private int stampWidth;
    /**
     * Height still free for the stamp; set in prepare and reduced after each row so that wrapText
     * calls further down get the smaller limit.
     */
    private int availableHeight;

    private CorporateIBankStampComponent component;

    /**
     * Maps field name to its evaluated value as a String, or null when the expression gave null;
     * filled by evaluate and read by the layout code.
     */
    private Map fieldValues = new HashMap();
    private List stampElements;

    /**
     * Copy constructor that reuses the same component definition but starts with its own empty
     * value map and no elements.
     */
    public CorporateIBankStampFillComponent(CorporateIBankStampFillComponent component) {
        this(component.getComponent());
    }

    public CorporateIBankStampFillComponent(CorporateIBankStampComponent component) {
        this.component = component;
    }

    /**
     * Calling this again overwrites the previous values key by key, so prepare always sees the
     * latest evaluation.
     */
    public void evaluate(byte evaluation) throws JRException {
        for (Object o : component.getFieldExpressions().entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Object value = fillContext.evaluate((JRExpression) entry.getValue(), evaluation);
            fieldValues.put(entry.getKey(), value == null ? null : String.valueOf(value));
        }
    }

    public FillPrepareResult prepare(int availableHeight) {
        this.availableHeight = availableHeight;
        makeStampElements();
        // The stamp asks for exactly the height it computed; false is passed for the second
        // argument.
        return FillPrepareResult.printStretch(stampHeight, false);
    }

    private void makeStampElements() {
        stampElements = new ArrayList();

        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();
        Font font = new Font(Font.SERIF, Font.BOLD, 8);

        int relativeX = 0;
        int relativeY = 0;

        String operType = (String) fieldValues.get("OPER_TYPE");
        boolean isOper = PrintTextUtils.isNotEmpty(operType);

        String key2 = (String) fieldValues.get("KEY_2");
        boolean is2EPIdentity = PrintTextUtils.isNotEmpty(key2);

        String customHeader = (String) fieldValues.get("CUSTOM_HEADER");
        boolean hasCustomHeader = PrintTextUtils.isNotEmpty(customHeader);

        stampWidth = fillContext.getComponentElement().getWidth();

        String checkSignsRes = (String) fieldValues.get("CHECK_SIGNS_RES");

        String checkSignsResText;
        // Switching on a String makes a null CHECK_SIGNS_RES throw NullPointerException, and any
        // other unlisted value reaches the default branch and throws IllegalArgumentException, so
        // prepare fails rather than printing a stamp without a status.
        switch (checkSignsRes) {
            case "true":
                // The wording changes when a second key (KEY_2) is present.
                if (is2EPIdentity) {
                    checkSignsResText = "ЭП ПОДЛИННЫ";
                } else {
                    checkSignsResText = "ЭП ПОДЛИННА";
                }
                break;

            case "false":
                // The leading line break puts the failure text on its own line inside the header.
                checkSignsResText = "\nНарушение подлинности ЭП";
                break;

            case "not_checked":
                checkSignsResText = "ЭП НЕ ПРОВЕРЕНА";
                break;
            default:
                throw new IllegalArgumentException("Некорректный статус подписи: " + checkSignsRes);
        }
        // Header text is CUSTOM_HEADER when non-empty, else the default phrase; the date is
        // SIGN_TS for operations and iBANK_SYSTEM_DATE otherwise, followed by the status text, all
        // separated by single spaces.
        String firstLine = (hasCustomHeader ? customHeader : "Доставлено по системе \"iBank 2\"") +
                " " + (!isOper ? (String) fieldValues.get("iBANK_SYSTEM_DATE") : (String) fieldValues.get("SIGN_TS")) + ' ' +
                checkSignsResText;
        JRBasePrintText firstText = PrintTextUtils.createPrintText(defaultStyleProvider, relativeX, relativeY, stampWidth,
                HEADER_FOOTER_FIELD_HEIGHT, font, firstLine);

        // Only the header is wrapped against the remaining height, because the custom header,
        // status and line break can make it longer than one line.
        PrintTextUtils.wrapText(this.fillContext.getFiller().getJasperReportsContext(), firstText, this.availableHeight);
        // Padding is added after wrapping so the top padding set below does not take space from
        // the wrapped text.
        firstText.setHeight(firstText.getHeight() + STAMP_PADDING);

        setLeftTopPadding(firstText);
        PrintTextUtils.setBoxPenWidths(firstText, 0f, 0f, 0f, 0.5f);
        this.stampElements.add(firstText);

        // Each row starts where the previous one ends; for example, an unwrapped header of 11 plus
        // 2 puts the ID line at y = 13.
        relativeY = relativeY + firstText.getHeight();
        availableHeight -= firstText.getHeight();

        // строка 2 - "ID документа: "
        String docIdStr = isOper ? (String) fieldValues.get("OPERID") : (String) fieldValues.get("DOC_ID");
        // A missing ID still prints the label followed by an empty value.
        if (docIdStr == null) {
            docIdStr = "";
        }

        JRBasePrintText docIdText = PrintTextUtils.createPrintText(defaultStyleProvider, relativeX, relativeY, stampWidth,
                HEADER_FOOTER_FIELD_HEIGHT, font, "ID документа: " + docIdStr);
        docIdText.setHeight(HEADER_FOOTER_FIELD_HEIGHT + STAMP_PADDING);
        setLeftTopPadding(docIdText);
        PrintTextUtils.setBoxPenWidths(docIdText, 0f, 0f, 0f, 0.5f);
        this.stampElements.add(docIdText);

        relativeY = relativeY + docIdText.getHeight();
        availableHeight -= docIdText.getHeight();

        // фрейм с данными подписей
        JRBasePrintFrame signaturesDataFrame = new JRBasePrintFrame(defaultStyleProvider);
        signaturesDataFrame.setX(relativeX);
        signaturesDataFrame.setY(relativeY);
        signaturesDataFrame.setWidth(this.stampWidth);

        fillStampBody(defaultStyleProvider, isOper, signaturesDataFrame);

        this.stampElements.add(signaturesDataFrame);
        // The body frame height is not subtracted from availableHeight here because fillStampBody
        // already subtracts each name row.
        relativeY = relativeY + signaturesDataFrame.getHeight();

        // строка "Распечатано"
        String printDate = "Распечатано " + (String) fieldValues.get("CURRENT_TIME");
        JRBasePrintText printDateText = PrintTextUtils.createPrintText(defaultStyleProvider, relativeX, relativeY, stampWidth,
                HEADER_FOOTER_FIELD_HEIGHT, font, printDate);
        printDateText.setHeight(HEADER_FOOTER_FIELD_HEIGHT + STAMP_PADDING);
        setLeftTopPadding(printDateText);
        PrintTextUtils.setBoxPenWidths(printDateText, 0f, 0.5f, 0f, 0f);
        this.stampElements.add(printDateText);

        relativeY = relativeY + printDateText.getHeight();
        availableHeight -= printDateText.getHeight();

        // relativeY now holds the bottom edge of the last row, which is the full stamp height.
        stampHeight = relativeY;
    }

    public JRPrintElement fill() {
        // The outer frame has pen width 1 on all four sides, and deduplicate lets identical
        // templates be shared between stamps.
        JRTemplateFrame stampTemplate = new JRTemplateFrame(fillContext.getElementOrigin(), fillContext.getDefaultStyleProvider());
        PrintTextUtils.setBoxPenWidths(stampTemplate, 1f, 1f, 1f, 1f);
        stampTemplate = deduplicate(stampTemplate);
        JRTemplatePrintFrame printStamp = new JRTemplatePrintFrame(stampTemplate, fillContext.getPrintElementOriginator());
        printStamp.addElements(this.stampElements);
        // Child elements were placed at coordinates relative to this frame, so only the frame
        // needs the page position.
        printStamp.setX(fillContext.getComponentElement().getX());
        printStamp.setY(fillContext.getElementPrintY());
        printStamp.setWidth(this.stampWidth);
        printStamp.setHeight(this.stampHeight);
        return printStamp;
    }

    public CorporateIBankStampComponent getComponent() {
        return this.component;
    }

    /**
     * Collects (key label, signer name) pairs, then lays them out as names in the left column and
     * key labels in a right-hand sub-frame whose left pen draws the dividing line.
     */
    private void fillStampBody(JRDefaultStyleProvider defaultStyleProvider, boolean isOper, JRBasePrintFrame signaturesDataFrame) {
        List signaturesText = new ArrayList();
        // получаем ключи и имена
        String keyId, key, key0, key1, key2, key3, printThirdSign;
        // Operations use one KEY_ID; EDS documents use up to three keys; every other type uses a
        // single KEY.
        if (isOper) {
            keyId = (String) fieldValues.get("KEY_ID");
            if (PrintTextUtils.isNotEmpty(keyId)) {
                signaturesText.add(new AbstractMap.SimpleEntry(ExportConstants.CHECK_KEY_ID_PREFIX + keyId, fieldValues.get("SIGNER_NAME")));
            }
        } else if ("EDS".equals(fieldValues.get("TYPE"))) {
            key0 = (String) fieldValues.get("KEY_0");
            key1 = (String) fieldValues.get("KEY_1");
            key2 = (String) fieldValues.get("KEY_2");
            key3 = (String) fieldValues.get("KEY_3");
            // The first EDS row always appears: it shows KEY_1 with SIGNER_NAME_1, or else KEY_0
            // with an empty name.
            if (PrintTextUtils.isNotEmpty(key1)) {
                signaturesText.add(new AbstractMap.SimpleEntry(ExportConstants.CHECK_KEY_ID_PREFIX + key1, fieldValues.get("SIGNER_NAME_1")));
            } else {
                signaturesText.add(new AbstractMap.SimpleEntry(ExportConstants.CHECK_KEY_ID_PREFIX + key0, ""));
            }
            if (PrintTextUtils.isNotEmpty(key2)) {
                signaturesText.add(new AbstractMap.SimpleEntry(ExportConstants.CHECK_KEY_ID_2 + key2, fieldValues.get("SIGNER_NAME_2")));
            }
            printThirdSign = (String) fieldValues.get("PRINT_THIRD_SIGN");
            // Boolean.valueOf is true only for the text "true" in any letter case, so a null or
            // other value hides the third signature even when KEY_3 is set.
            if (Boolean.valueOf(printThirdSign) && PrintTextUtils.isNotEmpty(key3)) {
                signaturesText.add(new AbstractMap.SimpleEntry(ExportConstants.CHECK_KEY_ID_3 + key3, fieldValues.get("SIGNER_NAME_3")));
            }
        } else {
            key = (String) fieldValues.get("KEY");
            if (PrintTextUtils.isNotEmpty(key)) {
                signaturesText.add(new AbstractMap.SimpleEntry(ExportConstants.CHECK_KEY_ID_PREFIX + key, fieldValues.get("SIGNER_NAME")));
            }
        }
        // With no pairs the frame gets no children and no height from this method.
        if (signaturesText.isEmpty()) return;

        // имена формируются в левом фрейме, а ключи - в правом
        int firstColWidth = (int) (stampWidth * 0.48);
        int secondColWidth = stampWidth - firstColWidth;

        JRBasePrintFrame keysFrame = new JRBasePrintFrame(defaultStyleProvider);
        keysFrame.setX(firstColWidth);
        keysFrame.setY(0);
        keysFrame.setWidth(secondColWidth);
        keysFrame.getLineBox().getLeftPen().setLineWidth(0.5f);

        int relativeY = 0;
        JRBasePrintText keyText;
        JRBasePrintText signerNameText;
        Font font = new Font(Font.SERIF, Font.BOLD, 7);
        JasperReportsContext jasperReportsContext = fillContext.getFiller().getJasperReportsContext();
        int elementHeight;
        for (Object o : signaturesText) {
            Map.Entry entry = (Map.Entry) o;

            // ключи
            keyText = PrintTextUtils.createPrintText(defaultStyleProvider, 0, relativeY,
                    secondColWidth, BODY_FIELD_HEIGHT, font, (String) entry.getKey());
            setLeftTopPadding(keyText);
            keysFrame.addElement(keyText);

            // имена
            signerNameText = PrintTextUtils.createPrintText(defaultStyleProvider, 0, relativeY,
                    firstColWidth, BODY_FIELD_HEIGHT, font, (String) entry.getValue());
            PrintTextUtils.wrapText(jasperReportsContext, signerNameText, availableHeight);
            setLeftTopPadding(signerNameText);
            signaturesDataFrame.addElement(signerNameText);

            // The row advances by the wrapped name height, so a name that wraps onto two lines
            // pushes the next key label down with it.
            elementHeight = signerNameText.getHeight();
            relativeY = relativeY + elementHeight;
            availableHeight -= elementHeight;
        }

        // Four units of bottom margin; both frames get the same final height so the dividing line
        // runs the full depth of the body.
        relativeY = relativeY + 4;
        keysFrame.setHeight(relativeY);
        signaturesDataFrame.addElement(keysFrame);
        signaturesDataFrame.setHeight(relativeY);
    }

    /**
     * Left padding 3 and top padding 2, applied to every text cell in the stamp.
     */
    private void setLeftTopPadding(JRBasePrintText stampText) {
        stampText.getLineBox().setLeftPadding(STAMP_TEXT_LEFT_PADDING);
        stampText.getLineBox().setTopPadding(STAMP_PADDING);
    }

}
