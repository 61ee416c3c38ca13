/*
 * Lays out a fixed-width, bordered signature stamp for a JasperReports report from named field
 * values. evaluate turns each of the component's field expressions into a string in fieldValues.
 * prepare then picks one of two layouts, builds its text cells and records their total height in
 * stampHeight. fill wraps those cells in a bordered frame at the element's position. Both layouts
 * put cells in two columns whose widths add up to 290, and the stamp is as tall as the longer
 * column. The calls must come in the order evaluate, prepare, fill, because each one reads state
 * that the previous one wrote.
 */
package com.melrinia.ibank.print.components.physicalibankstamp;

import com.melrinia.ibank.print.components.ComponentConstants;
import com.melrinia.ibank.print.components.ComponentsUtils;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
     * Total stamp width. Each layout splits it into two columns: 155+135 or 105+185 for the iBank
     * stamp, and 150+140 for the scheduled one. fill sizes the frame to this width.
     */
    private static final int STAMP_WIDTH = 290;
    /**
     * Base height of one text-line cell. It is also the header row height in the iBank stamp when
     * no left header cell is drawn.
     */
    private static final int FIELD_HEIGHT = 11;

    /**
     * Height budget handed to prepare. makeScheduledStamp subtracts each stretched cell's height
     * from it, so prepare resets it before every build.
     */
    private int availableHeight;
    /**
     * Height of the last built stamp. makeIBankStamp or makeScheduledStamp writes it, and prepare
     * and fill read it.
     */
    private int stampHeight = 0;

    private List<JRPrintElement> stampElements = new ArrayList<JRPrintElement>();

    private PhysicalIBankStampComponent component;
    /**
     * Evaluated values keyed by expression name. Each evaluate overwrites the entries, and a
     * lookup of a name that has no expression returns null.
     */
    private Map<String, String> fieldValues = new HashMap<String, String>();

    private Font font = new Font("Serif", Font.BOLD, 8);

    /**
     * Copy constructor: the new fill component shares the other's design component but starts with
     * its own empty field values and elements.
     */
    public PhysicalIBankStampFillComponent(PhysicalIBankStampFillComponent component) {
        this(component.getComponent());
    }

    public PhysicalIBankStampFillComponent(PhysicalIBankStampComponent component) {
        this.component = component;
    }


    /**
     * Evaluates every field expression of the component with the given evaluation type and stores
     * the result, cast to String, under the expression's name.
     */
    public void evaluate(byte evaluation) throws JRException {
        for (Map.Entry<String, JRExpression> entry : component.getFieldExpressions().entrySet()) {
            fieldValues.put(entry.getKey(), (String) fillContext.evaluate(entry.getValue(), evaluation));
        }
    }

    /**
     * Picks the scheduled stamp only when INFO equals "true" exactly (case-sensitive) and
     * SCHEDULE_NUM_DOC is non-empty. Every other case gets the iBank stamp. The builder must run
     * before the return because it sets stampHeight, which is reported as the stretch height.
     */
    public FillPrepareResult prepare(int availableHeight) {
        this.availableHeight = availableHeight;
        boolean isInfo = "true".equals(fieldValues.get("INFO"));
        boolean scheduledStamp = isInfo && !ComponentsUtils.isEmpty(fieldValues.get("SCHEDULE_NUM_DOC"));
        stampElements = scheduledStamp ? makeScheduledStamp() : makeIBankStamp();
        return FillPrepareResult.printStretch(stampHeight, false);
    }

    /**
     * Wraps the elements built by prepare in a template frame, with all four addBorder widths set
     * to 1, placed at the element's X and the current print Y. The frame is STAMP_WIDTH wide and
     * stampHeight high, so prepare must have run first.
     */
    public JRPrintElement fill() {

        JRComponentElement componentElement = fillContext.getComponentElement();
        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();

        JRTemplateFrame frame = new JRTemplateFrame(fillContext.getElementOrigin(), defaultStyleProvider);
        ComponentsUtils.addBorder(frame, 1f, 1f, 1f, 1f);

        // Deduplicating lets equal frame templates be reused across fills instead of keeping one
        // per printed stamp.
        JRTemplateFrame deduplicatedTemplate = deduplicate(frame);

        JRTemplatePrintFrame printFrame = new JRTemplatePrintFrame(deduplicatedTemplate, printElementOriginator);

        printFrame.addElements(stampElements);

        printFrame.setX(componentElement.getX());
        printFrame.setY(fillContext.getElementPrintY());

        printFrame.setWidth(STAMP_WIDTH);
        printFrame.setHeight(stampHeight);

        return printFrame;
    }

    private List<JRPrintElement> makeIBankStamp() {
        List<JRPrintElement> printElements = new ArrayList<JRPrintElement>();
        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();

        String isInfo = fieldValues.get("INFO");
        String keyId = fieldValues.get("KEY_ID");
        boolean hasOperType = !ComponentsUtils.isEmpty(fieldValues.get("OPER_TYPE"));
        boolean isKeyIdEmpty = ComponentsUtils.isEmpty(keyId);
        JRBasePrintText stampNumber = null;
        int typeStampHeight = FIELD_HEIGHT;

        // The left header cell appears only when INFO is "true" (ignoring case) and OPER_TYPE is
        // empty. Its text may wrap, so it is stretched within availableHeight, and the header row
        // takes its height.
        if ((isInfo != null && isInfo.equalsIgnoreCase("true")) && !hasOperType) {
            stampNumber = ComponentsUtils.makeTextField(defaultStyleProvider, 0, 0, 155, FIELD_HEIGHT, font, "Документ принят по системе iBank");
            ComponentsUtils.addBorder(stampNumber, 0, 0, 1, 1);
            stampNumber.getLineBox().setLeftPadding(5);
            ComponentsUtils.stretchTextField(fillContext.getFiller().getJasperReportsContext(), stampNumber, availableHeight);
            printElements.add(stampNumber);
            typeStampHeight = stampNumber.getHeight();
        }

        String type = fieldValues.get("TYPE");
        String key = fieldValues.get("KEY");
        String key0 = fieldValues.get("KEY_0");
        String key1 = fieldValues.get("KEY_1");
        String key2 = fieldValues.get("KEY_2");
        String type1 = null;

        if(!hasOperType){
            // Without OPER_TYPE, type1 is set only if at least one of KEY_0..KEY_2 is present. With
            // all three empty, the cell is drawn with null text.
            if (!ComponentsUtils.isEmpty(key0) || !ComponentsUtils.isEmpty(key1) || !ComponentsUtils.isEmpty(key2)) {
                type1 = "EDS".equals(type) ? "ЭП ПОДЛИННА" : "Документ заверен ЭП";
            }
        }else {
            // With OPER_TYPE the label depends only on KEY_ID: an empty KEY_ID gives the first
            // label, a present one gives the second.
            type1 = isKeyIdEmpty ? "ЭП ПОДЛИННА" : "Документ заверен ЭП";
        }

        // Without OPER_TYPE this header cell starts at 155 and is 135 wide, beside the left header
        // cell, or beside an empty gap when that cell is not drawn. With OPER_TYPE it spans the
        // full 290.
        JRBasePrintText signInfoStamp = ComponentsUtils.makeTextField(defaultStyleProvider, 0 + (!hasOperType ? 155 : 0), 0, STAMP_WIDTH - (!hasOperType ? 155 : 0), typeStampHeight, HorizontalTextAlignEnum.CENTER, font, type1);
        ComponentsUtils.addBorder(signInfoStamp, !hasOperType ? 1f : 0f, 0, 0, 1);

        // The right column starts below the header, so from here on infoSignHeight is its running
        // bottom.
        int infoSignHeight = signInfoStamp.getHeight();
        printElements.add(signInfoStamp);
        // Printing firstcolumn (OPER_ID), 2nd column (KEY number).
        String operIdText;
        if (hasOperType) {
            operIdText = fieldValues.get("OPERID");
        }else {
            operIdText = fieldValues.get("DOC_ID");
        }

        String operId = "ID: " + (operIdText == null ? "" : operIdText);
        // The date comes from iBANK_SYSTEM_DATE without OPER_TYPE and from SIGN_TS with it, cut by
        // formatDate.
        String date = "Дата: " + (!hasOperType ? formatDate(fieldValues.get("iBANK_SYSTEM_DATE")) : formatDate(fieldValues.get("SIGN_TS")));

        // Left column: the ID line and the date line, each 105 wide, stacked under the header.
        int mainCol2Offset = infoSignHeight;
        int leftColumnWidth = 105;
        JRBasePrintText numberDocLine = ComponentsUtils.makeTextField(defaultStyleProvider, 0, mainCol2Offset, leftColumnWidth, FIELD_HEIGHT, font, operId);
        ComponentsUtils.addBorder(numberDocLine, 0, 0, 1, 0);
        numberDocLine.getLineBox().setTopPadding(1);
        numberDocLine.getLineBox().setLeftPadding(5);
        printElements.add(numberDocLine);

        mainCol2Offset += numberDocLine.getHeight();
        JRBasePrintText signDateLine = ComponentsUtils.makeTextField(defaultStyleProvider, 0, mainCol2Offset, leftColumnWidth, FIELD_HEIGHT, font, date);
        ComponentsUtils.addBorder(signDateLine, 0, 0, 1, 0);
        signDateLine.getLineBox().setLeftPadding(5);
        printElements.add(signDateLine);
        mainCol2Offset += signDateLine.getHeight();

        String keyNumber = null;
        String keyNumber1 = null;
        // For EDS the first key line prefers KEY_1 and falls back to KEY_0, and a second line
        // appears only when KEY_2 is non-empty. Otherwise KEY wins over KEY_ID, and when both are
        // empty no key line is drawn.
        if(type != null && type.equals("EDS")){
            keyNumber = ComponentConstants.EP_ID_NUMBER_1 + (ComponentsUtils.isEmpty(key1) ? key0 : key1);
            keyNumber1 = ComponentsUtils.isEmpty(key2) ? null : ComponentConstants.EP_ID_NUMBER_2 + key2;
        } else {
            if (!ComponentsUtils.isEmpty(key)) {
                keyNumber = "ID: " + key;
            } else if (!isKeyIdEmpty) {
                keyNumber = ComponentConstants.EP_ID_NUMBER_1 + keyId;
            }
        }
        if(keyNumber != null) {
            // Right-column cells sit at x 105 with width 185, filling the rest of the 290 width.
            JRBasePrintText keyNumberLine = ComponentsUtils.makeTextField(defaultStyleProvider, 105, infoSignHeight, 185, FIELD_HEIGHT, font, keyNumber);
            ComponentsUtils.addBorder(keyNumberLine, 1, 0, 0 , 0);
            keyNumberLine.getLineBox().setLeftPadding(5);
            infoSignHeight += keyNumberLine.getHeight();
            printElements.add(keyNumberLine);
        }
        if(keyNumber1 != null) {
            JRBasePrintText keyNumberLine = ComponentsUtils.makeTextField(defaultStyleProvider, 105, infoSignHeight, 185, FIELD_HEIGHT, font, keyNumber1);
            ComponentsUtils.addBorder(keyNumberLine, 1, 0, 0, 0);
            keyNumberLine.getLineBox().setLeftPadding(5);
            infoSignHeight += keyNumberLine.getHeight();
            printElements.add(keyNumberLine);
        }
        // The stamp takes the height of the longer column so that the frame border encloses both.
        stampHeight = Math.max(infoSignHeight, mainCol2Offset);
        return printElements;
    }

    /**
     * Keeps the first 16 characters of a longer value; for example, a 19-character timestamp loses
     * its last 3. Null and values of 16 characters or fewer are returned unchanged.
     */
    private String formatDate(String date) {
        int datePrintLength = 16;
        if(date != null && date.length() > datePrintLength)
            return date.substring(0, datePrintLength);
        else
            return date;
    }

    /**
     * Builds the scheduled stamp. The header row has the type text on the left (150 wide) and a
     * centred label on the right (140 wide), followed by the statement text on the left and an
     * optional sign-key line on the right. Each stretched cell's height is taken off
     * availableHeight, so later cells stretch only into what remains.
     */
    private List<JRPrintElement> makeScheduledStamp() {
        List<JRPrintElement> printElements = new ArrayList<JRPrintElement>();
        String typeDocText = component.getTypeDocText() + " на основании";
        String statementDocText = component.getStatementDocText() + " по расписанию N\u00a0" + fieldValues.get("SCHEDULE_NUM_DOC")
                + " от " + fieldValues.get("SCHEDULE_DATE_DOC");

        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();
        JRBasePrintText typeStamp = ComponentsUtils.makeTextField(defaultStyleProvider, 0, 0, 150, FIELD_HEIGHT, font, typeDocText);
        ComponentsUtils.addBorder(typeStamp, 0, 0, 1, 1);
        typeStamp.getLineBox().setLeftPadding(5);
        ComponentsUtils.stretchTextField(fillContext.getFiller().getJasperReportsContext(), typeStamp, availableHeight);

        printElements.add(typeStamp);
        int stampHeightTmp = typeStamp.getHeight();
        availableHeight -= typeStamp.getHeight();

        // The right header cell takes the left one's stretched height so both header cells line
        // up. stampHeightTmp then becomes the right column's running bottom.
        JRBasePrintText infoSignStamp = ComponentsUtils.makeTextField(defaultStyleProvider, 150, 0, 140, stampHeightTmp, HorizontalTextAlignEnum.CENTER, font, "Заявление заверено ЭП");
        ComponentsUtils.addBorder(infoSignStamp, 1, 0, 0, 1);
        stampHeightTmp = infoSignStamp.getHeight();
        printElements.add(infoSignStamp);

        JRBasePrintText statementDocLine = ComponentsUtils.makeTextField(defaultStyleProvider, 0, stampHeightTmp, 150, FIELD_HEIGHT, font, statementDocText);
        ComponentsUtils.addBorder(statementDocLine, 0, 0, 1, 0);
        statementDocLine.getLineBox().setTopPadding(1);
        statementDocLine.getLineBox().setLeftPadding(5);
        ComponentsUtils.stretchTextField(fillContext.getFiller().getJasperReportsContext(), statementDocLine, availableHeight);

        // Bottom of the left column: header height plus the statement line.
        int statementDocLineHeight = stampHeightTmp + statementDocLine.getHeight();
        printElements.add(statementDocLine);
        availableHeight -= statementDocLine.getHeight();

        String key1 = fieldValues.get("KEY_1");
        String key0 = fieldValues.get("KEY_0");
        String key = fieldValues.get("KEY");
        String signTypeLine = null;
        // When SIGN_TYPE is "sign" and KEY_1 or KEY_0 has a value, the line shows KEY_1 if
        // present, else KEY_0. Otherwise KEY is shown if present, and with no key the right column
        // ends at the header.
        if("sign".equals(fieldValues.get("SIGN_TYPE"))
                && (!ComponentsUtils.isEmpty(key1) || !ComponentsUtils.isEmpty(key0))) {

            signTypeLine = "ID ключа проверки ЭП 1: " + (!ComponentsUtils.isEmpty(key1) ? key1 : key0);
        } else {
            if (!ComponentsUtils.isEmpty(key)) {
                signTypeLine = "ID: " + key;
            }
        }
        if (signTypeLine != null) {
            JRBasePrintText signTypeStamp = ComponentsUtils.makeTextField(defaultStyleProvider, 150, stampHeightTmp, 140, FIELD_HEIGHT, font, signTypeLine);
            ComponentsUtils.addBorder(signTypeStamp, 1, 0, 0, 0);
            signTypeStamp.getLineBox().setLeftPadding(5);
            ComponentsUtils.stretchTextField(fillContext.getFiller().getJasperReportsContext(), signTypeStamp, availableHeight);

            stampHeightTmp += signTypeStamp.getHeight();
            printElements.add(signTypeStamp);
        }

        // Example: with the header stretched to 22 and one-line statement and sign cells of 11,
        // the left column is 33, the right is 33, and stampHeight is 33.
        stampHeight = Math.max(statementDocLineHeight, stampHeightTmp);
        return printElements;
    }

    public PhysicalIBankStampComponent getComponent() {
        return component;
    }

}
