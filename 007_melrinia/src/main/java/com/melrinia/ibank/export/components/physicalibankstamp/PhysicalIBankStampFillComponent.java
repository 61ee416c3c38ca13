/*
 * Builds the bordered e-signature stamp printed by a JasperReports component. evaluate turns each
 * field expression of the component into a String in fieldValues. prepare reads those values,
 * picks one of two layouts and builds its text cells. fill wraps the cells in a frame 290 units
 * wide. The calls must run in that order: prepare needs fieldValues, and fill uses the
 * stampElements and stampHeight that prepare leaves behind. Each layout sets stampHeight to the
 * larger of its two column bottoms, so the frame is tall enough for every cell.
 */
package com.melrinia.ibank.export.components.physicalibankstamp;

import com.melrinia.ibank.export.ExportConstants;
import com.melrinia.ibank.export.PrintTextUtils;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.component.BaseFillComponent;
import net.sf.jasperreports.engine.component.FillPrepareResult;
import net.sf.jasperreports.engine.fill.JRTemplateFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

public class PhysicalIBankStampFillComponent extends BaseFillComponent {
    /**
     * Width of the frame and of full-width rows; each right column is 290 minus its left column's
     * width (135 or 185 in the iBank layout, 140 in the scheduled one).
     */
    private static final int STAMP_WIDTH = 290;
    private static final int FIELD_HEIGHT = 11;

    /**
     * Set on every prepare call; the scheduled layout lowers it as rows are placed, so each
     * prepare starts again from the full height.
     */
    private int availableHeight;
    /**
     * Written only by the layout builders; prepare reports it and fill sizes the frame with it.
     */
    private int stampHeight = 0;
    private List stampElements = new ArrayList();
    private PhysicalIBankStampComponent component;
    private Map fieldValues = new HashMap();
    /**
     * One bold 8-point serif font is used for every cell in both layouts.
     */
    private Font font = new Font("Serif", Font.BOLD, 8);

    /**
     * Shares the design component only; the copy starts with no evaluated values and no elements.
     */
    public PhysicalIBankStampFillComponent(PhysicalIBankStampFillComponent component) {
        this(component.getComponent());
    }

    public PhysicalIBankStampFillComponent(PhysicalIBankStampComponent component) {
        this.component = component;
    }

    public void evaluate(byte evaluation) throws JRException {
        for (Map.Entry entry : (Set<Map.Entry>) component.getFieldExpressions().entrySet()) {
            // The result is cast to String, so an expression returning another type throws
            // ClassCastException here; a null result is stored as null.
            fieldValues.put(entry.getKey(), (String) fillContext.evaluate((JRExpression) entry.getValue(), evaluation));
        }
    }

    public FillPrepareResult prepare(int availableHeight) {
        this.availableHeight = availableHeight;
        // Exact, case-sensitive "true" in INFO plus a non-empty SCHEDULE_NUM_DOC selects the
        // scheduled layout; any other combination gets the iBank layout. Both builders set
        // stampHeight, so it is read only after this line.
        stampElements = "true".equals(fieldValues.get("INFO")) && !PrintTextUtils
                .isNullOrEmpty((String) fieldValues.get("SCHEDULE_NUM_DOC")) ?
                makeScheduledStamp() :
                makeIBankStamp();

        return FillPrepareResult.printStretch(stampHeight, false);
    }

    public JRPrintElement fill() {
        JRComponentElement componentElement = fillContext.getComponentElement();
        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();

        JRTemplateFrame templateFrame = new JRTemplateFrame(fillContext.getElementOrigin(), defaultStyleProvider);

        // The borders are set before deduplicate, because the deduplicated template is the one the
        // frame uses.
        PrintTextUtils.setBoxPenWidths(templateFrame, 1f, 1f, 1f, 1f);

        JRTemplateFrame template = deduplicate(templateFrame);
        JRTemplatePrintFrame frame = new JRTemplatePrintFrame(template, printElementOriginator);

        frame.addElements(stampElements);

        frame.setX(componentElement.getX());
        // X comes from the design element, but Y comes from the current print position.
        frame.setY(fillContext.getElementPrintY());
        frame.setWidth(STAMP_WIDTH);
        frame.setHeight(stampHeight);
        return frame;
    }

    /**
     * Layout: an optional acceptance note at the top left, then a signature cell. Below them, the
     * left column (width 105) holds ID and date, and the right column holds up to two key lines.
     * For example, with no note and one key line, the sign cell is 11 high, ID and date end at 33,
     * the key line ends at 22, and the stamp is 33 high.
     */
    private List makeIBankStamp() {
        List stampElements = new ArrayList();
        int column1Width = 155;
        int row1Y = 0;
        int startX = 0;
        int leftMargin = 5;

        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();

        String info = (String) fieldValues.get("INFO");
        String keyId = (String) fieldValues.get("KEY_ID");

        boolean operTypeNullOrEmpty = PrintTextUtils.isNullOrEmpty((String) fieldValues.get("OPER_TYPE"));
        boolean keyIdNullOrEmpty = PrintTextUtils.isNullOrEmpty(keyId);

        // The signature cell's height: 11 by default. It takes the note's adjusted height when the
        // note is printed, so the two top cells line up.
        int row2Y = FIELD_HEIGHT;
        // Unlike prepare, this check ignores case. The note needs an empty OPER_TYPE.
        if (info != null && info.equalsIgnoreCase("true") && operTypeNullOrEmpty) {
            JRBasePrintText row1Column1 = PrintTextUtils.createPrintText(defaultStyleProvider, startX, row1Y, column1Width,
                    FIELD_HEIGHT, font, "Документ принят по системе iBank 2");

            PrintTextUtils.setBoxPenWidths(row1Column1, 0.0f, 0.0f, 1.0f, 1.0f);
            row1Column1.getLineBox().setLeftPadding(leftMargin);

            // Adjusts the cell's height for its text, with availableHeight as the limit passed in.
            PrintTextUtils.adjustTextHeight(fillContext.getFiller().getJasperReportsContext(), row1Column1, availableHeight);

            stampElements.add(row1Column1);
            row2Y = row1Column1.getHeight();
        }

        String type = (String) fieldValues.get("TYPE");
        String mpKeyId = (String) fieldValues.get("KEY");
        String keyId0 = (String) fieldValues.get("KEY_0");
        String keyId1 = (String) fieldValues.get("KEY_1");
        String keyId2 = (String) fieldValues.get("KEY_2");

        String signText = null;
        if (operTypeNullOrEmpty) {
            // With no operation type, signText stays null when all three KEY_ fields are empty,
            // so the signature cell prints empty.
            if (!PrintTextUtils.isNullOrEmpty(keyId0) || !PrintTextUtils.isNullOrEmpty(keyId1) || !PrintTextUtils.isNullOrEmpty(keyId2)) {
                signText = "EDS".equals(type) ? "ЭП ПОДЛИННА" : "Документ заверен ЭП";
            }
        } else {
            // With an operation type, an empty KEY_ID gives the first text and a filled KEY_ID the
            // second.
            signText = keyIdNullOrEmpty ? "ЭП ПОДЛИННА" : "Документ заверен ЭП";
        }

        // With no OPER_TYPE, the cell starts at x=155 and is 135 wide, beside the note's column.
        // Otherwise it starts at x=0 and spans all 290.
        JRBasePrintText row1Column2 = PrintTextUtils.createPrintText(defaultStyleProvider,
                startX + (operTypeNullOrEmpty ? column1Width : 0), row1Y, (STAMP_WIDTH - (operTypeNullOrEmpty ? column1Width : 0)), row2Y,
                HorizontalTextAlignEnum.CENTER, font, signText);

        PrintTextUtils.setBoxPenWidths(row1Column2, (operTypeNullOrEmpty ? 1.0f : 0.0f), 0.0f, 0.0f, 1.0f);

        int row3Y = row1Y + row1Column2.getHeight();

        stampElements.add(row1Column2);

        // With no OPER_TYPE, the ID and date come from DOC_ID and iBANK_SYSTEM_DATE; otherwise
        // from OPERID and SIGN_TS.
        String docId = operTypeNullOrEmpty ? (String) fieldValues.get("DOC_ID") : (String) fieldValues.get("OPERID");
        String col1StampText = "ID: " + (docId == null ? "" : docId);

        String col2StampText = "Дата: " + (operTypeNullOrEmpty ? formatDate((String) fieldValues
                .get("iBANK_SYSTEM_DATE")) : formatDate((String) fieldValues.get("SIGN_TS")));

        // The right column's key lines start at the same Y as the ID row. row4Y then moves down
        // with each key line that is added.
        int row4Y = row3Y;
        int column2Width = 105;
        JRBasePrintText row2Column1 = PrintTextUtils.createPrintText(defaultStyleProvider, startX, row4Y, column2Width,
                FIELD_HEIGHT, font, col1StampText);
        PrintTextUtils.setBoxPenWidths(row2Column1, 0.0f, 0.0f, 1.0f, 0.0f);
        row2Column1.getLineBox().setTopPadding(1);
        row2Column1.getLineBox().setLeftPadding(leftMargin);
        stampElements.add(row2Column1);

        int row5Y = row4Y + row2Column1.getHeight();
        JRBasePrintText row3Column1 = PrintTextUtils.createPrintText(defaultStyleProvider, startX, row5Y, column2Width,
                FIELD_HEIGHT, font, col2StampText);
        PrintTextUtils.setBoxPenWidths(row3Column1, 0.0f, 0.0f, 1.0f, 0.0f);
        row3Column1.getLineBox().setLeftPadding(leftMargin);
        stampElements.add(row3Column1);

        // Bottom of the left column: the ID and date rows stacked under the signature cell.
        int row2Column2Y = row5Y + row3Column1.getHeight();

        String col2RowLine1 = null;
        String col2RowLine2 = null;

        // For EDS, the first line shows KEY_1, or KEY_0 when KEY_1 is empty. A second line appears
        // only if KEY_2 is set. Otherwise KEY takes priority over KEY_ID, and with both empty no
        // key line is printed.
        if (type != null && type.equals("EDS")) {
            col2RowLine1 = ExportConstants.CHECK_KEY_ID_PREFIX + (PrintTextUtils.isNullOrEmpty(keyId1) ? keyId0 : keyId1);
            col2RowLine2 = PrintTextUtils.isNullOrEmpty(keyId2) ? null : ExportConstants.CHECK_KEY_ID_2 + keyId2;
        } else {
            if (!PrintTextUtils.isNullOrEmpty(mpKeyId))
                col2RowLine1 = "ID: " + mpKeyId;
            else
                col2RowLine1 = keyIdNullOrEmpty ? null : ExportConstants.CHECK_KEY_ID_PREFIX + keyId;
        }

        if (col2RowLine1 != null) {
            JRBasePrintText row4Column1 = PrintTextUtils.createPrintText(defaultStyleProvider, startX + column2Width, row4Y,
                    STAMP_WIDTH - column2Width, FIELD_HEIGHT, font, col2RowLine1);
            PrintTextUtils.setBoxPenWidths(row4Column1, 1.0f, 0.0f, 0.0f, 0.0f);
            row4Column1.getLineBox().setLeftPadding(leftMargin);
            row4Y += row4Column1.getHeight();
            stampElements.add(row4Column1);
        }

        if (col2RowLine2 != null) {
            JRBasePrintText row5Column1 = PrintTextUtils.createPrintText(defaultStyleProvider, startX + column2Width, row4Y,
                    STAMP_WIDTH - column2Width, FIELD_HEIGHT, font, col2RowLine2);
            PrintTextUtils.setBoxPenWidths(row5Column1, 1.0f, 0.0f, 0.0f, 0.0f);
            row5Column1.getLineBox().setLeftPadding(leftMargin);
            row4Y += row5Column1.getHeight();
            stampElements.add(row5Column1);
        }

        // Takes the lower of the two column bottoms. If no key line was added, row4Y is still at
        // the ID row, so the left column decides.
        stampHeight = row4Y < row2Column2Y ? row2Column2Y : row4Y;
        return stampElements;
    }

    /**
     * Cuts the value to 16 characters, the length of the pattern. A 19-character timestamp loses
     * its last 3, while null or shorter strings come back unchanged. The pattern is never used for
     * parsing.
     */
    private String formatDate(String str) {
        final String DATE_FORMAT = "dd.MM.yyyy HH:mm";
        int offset = DATE_FORMAT.length();

        if (str != null) {
            if (str.length() > offset)
                str = str.substring(0, offset);
        }

        return str;
    }

    /**
     * Scheduled layout, with the left column 150 wide. Row 1 holds the document-type text and a
     * fixed signature note. Row 2 holds the schedule reference and an optional key line, and every
     * adjusted cell draws on the remaining availableHeight.
     */
    private List makeScheduledStamp() {
        List stampElements = new ArrayList();

        int column1Width = 150;
        int leftMargin = 5;
        int row1Y = 0;
        int row1X = 0;

        String col1InitialText = component.getTypeDocText() + " на основании";
        // The non-breaking space keeps "N" on the same line as the schedule number when the text
        // wraps.
        String col1Text = component.getStatementDocText() + " по расписанию N\u00a0" +
                (String) fieldValues.get("SCHEDULE_NUM_DOC") + " от " +
                (String) fieldValues.get("SCHEDULE_DATE_DOC");

        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();

        JRBasePrintText row1Column1 = PrintTextUtils.createPrintText(defaultStyleProvider, row1X, row1Y, column1Width, FIELD_HEIGHT,
                font, col1InitialText);

        PrintTextUtils.setBoxPenWidths(row1Column1, 0.0f, 0.0f, 1.0f, 1.0f);
        row1Column1.getLineBox().setLeftPadding(leftMargin);

        PrintTextUtils.adjustTextHeight(fillContext.getFiller().getJasperReportsContext(), row1Column1, availableHeight);

        stampElements.add(row1Column1);

        int rowHeight = row1Column1.getHeight();
        // Later adjustments get only the height left after this row.
        availableHeight -= row1Column1.getHeight();

        JRBasePrintText row1Column2 = PrintTextUtils.createPrintText(defaultStyleProvider, row1X + column1Width, row1Y,
                STAMP_WIDTH - column1Width, rowHeight, HorizontalTextAlignEnum.CENTER, font, "Заявление заверено ЭП");
        PrintTextUtils.setBoxPenWidths(row1Column2, 1.0f, 0.0f, 0.0f, 1.0f);

        int row2Y = row1Y + row1Column2.getHeight();
        stampElements.add(row1Column2);

        JRBasePrintText row2Column1 = PrintTextUtils.createPrintText(defaultStyleProvider, row1X, row2Y, column1Width, FIELD_HEIGHT, font, col1Text);
        PrintTextUtils.setBoxPenWidths(row2Column1, 0.0f, 0.0f, 1.0f, 0.0f);
        row2Column1.getLineBox().setTopPadding(1);
        row2Column1.getLineBox().setLeftPadding(leftMargin);

        PrintTextUtils.adjustTextHeight(fillContext.getFiller().getJasperReportsContext(), row2Column1, availableHeight);

        int row3Y = row2Y + row2Column1.getHeight();
        stampElements.add(row2Column1);

        availableHeight -= row2Column1.getHeight();

        String keyIdPrefix = null;

        String keyId1 = (String) fieldValues.get("KEY_1");
        String keyId0 = (String) fieldValues.get("KEY_0");

        String signType = (String) fieldValues.get("SIGN_TYPE");
        String keyId = (String) fieldValues.get("KEY");

        String col2Text = null;
        // A key line is built from KEY_1 or KEY_0 only when SIGN_TYPE is "sign" and at least one
        // of them is set; otherwise a non-empty KEY is shown.
        if ("sign".equals(signType) && !(PrintTextUtils.isNullOrEmpty(keyId1) && PrintTextUtils.isNullOrEmpty(keyId0))) {
            keyIdPrefix = "ID ключа проверки ЭП 1: ";
            col2Text = keyIdPrefix + (PrintTextUtils.isNullOrEmpty(keyId1) ? keyId0 : keyId1);
        } else {
            if (!PrintTextUtils.isNullOrEmpty(keyId))
                col2Text = "ID: " + keyId;
        }

        if (col2Text != null) {
            JRBasePrintText row2Column2 = PrintTextUtils.createPrintText(defaultStyleProvider, row1X + column1Width, row2Y,
                    STAMP_WIDTH - column1Width, FIELD_HEIGHT, font, col2Text);
            PrintTextUtils.setBoxPenWidths(row2Column2, 1.0f, 0.0f, 0.0f, 0.0f);
            row2Column2.getLineBox().setLeftPadding(leftMargin);

            PrintTextUtils.adjustTextHeight(fillContext.getFiller().getJasperReportsContext(), row2Column2, availableHeight);

            row2Y += row2Column2.getHeight();
            stampElements.add(row2Column2);
        }

        // The stamp ends at whichever row-2 cell reaches lower. row2Y still marks the top of row 2
        // if no key cell was added.
        stampHeight = row2Y < row3Y ? row3Y : row2Y;
        return stampElements;
    }

    public PhysicalIBankStampComponent getComponent() {
        return component;
    }
}
