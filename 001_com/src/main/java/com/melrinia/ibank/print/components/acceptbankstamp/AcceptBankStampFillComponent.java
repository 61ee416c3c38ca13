/*
 * Lays out the accept stamp at fill time as a bordered frame of text cells. evaluate stores each
 * of the component's expressions by key in fieldValues. prepare reads ACCEPT_INFO and
 * LAST_ACCEPT_DATE from there, builds cells with frame-relative coordinates and computes the stamp
 * height. fill wraps those cells in a frame at the element's position, so the three calls must run
 * in that order.
 */
package com.melrinia.ibank.print.components.acceptbankstamp;

import com.melrinia.ibank.print.components.ComponentsUtils;

import java.awt.Font;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.component.BaseFillComponent;
import net.sf.jasperreports.engine.component.FillPrepareResult;
import net.sf.jasperreports.engine.fill.JRTemplateFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;

/** Печать штампа об акцепте
 */
public class AcceptBankStampFillComponent extends BaseFillComponent {

    /**
     * This is the height of one line; each header cell adds STAMP_HEADER_FOOTER_PADDING, giving 11
     * + 2 = 13.
     */
    private static final int FIELD_HEIGHT = 11;
    private static final int STAMP_TEXT_LEFT_PADDING = 3;
    private static final int STAMP_HEADER_FOOTER_PADDING = 2;

    /**
     * Each added row subtracts its height, and the wrapping cells are measured against what
     * remains.
     */
    private int availableHeight;
    private int stampHeight;
    private int stampWidth;
    private AcceptBankStampComponent component;
    private Map<String, Object> fieldValues = new HashMap<String, Object>();
    private List<JRPrintElement> stampElements;
    private Font font;
    private JRDefaultStyleProvider styleProvider;

    /**
     * Reuses the same design component instance, and the new fill component starts with empty
     * field values.
     */
    public AcceptBankStampFillComponent(AcceptBankStampFillComponent sourceComponent) {
        this(sourceComponent.getComponent());
    }

    public AcceptBankStampFillComponent(AcceptBankStampComponent component) {
        super();
        this.component = component;
    }

    @Override
    public void evaluate(byte evaluation) throws JRException {
        for (Map.Entry<String, JRExpression> expressionEntry : component.getFieldExpressions().entrySet()) {
            Object value = fillContext.evaluate(expressionEntry.getValue(), evaluation);
            fieldValues.put(expressionEntry.getKey(), value == null ? null : value);
        }
    }

    @Override
    public FillPrepareResult prepare(int availableHeight) {
        this.availableHeight = availableHeight;
        makeStampElements();
        // Asks the engine to print the element stretched to the computed stamp height, with false
        // meaning nothing continues on a later page.
        return FillPrepareResult.printStretch(stampHeight, false);
    }

    @Override
    public JRPrintElement fill() {
        // The frame carries only the 1-point border. deduplicate can hand back an equal template
        // already in use, so its result replaces the local reference.
        JRTemplateFrame frame = new JRTemplateFrame(this.fillContext.getElementOrigin(), this.fillContext.getDefaultStyleProvider());
        ComponentsUtils.addBorder(frame, 1.0F, 1.0F, 1.0F, 1.0F);
        frame = this.deduplicate(frame);

        JRTemplatePrintFrame printFrame = new JRTemplatePrintFrame(frame, this.fillContext.getPrintElementOriginator());
        printFrame.addElements(stampElements);
        printFrame.setX(this.fillContext.getComponentElement().getX());
        printFrame.setY(this.fillContext.getElementPrintY());
        printFrame.setWidth(this.stampWidth);
        printFrame.setHeight(this.stampHeight);

        return printFrame;
    }

    public AcceptBankStampComponent getComponent() {
        return component;
    }

    private void makeStampElements() {
        stampElements = new ArrayList<JRPrintElement>();
        stampWidth = this.fillContext.getComponentElement().getWidth();
        font = new Font("Serif", Font.BOLD, 8);
        styleProvider = this.fillContext.getDefaultStyleProvider();
        // ACCEPT_INFO must evaluate to a Map, and a null value would throw here. Only Boolean.TRUE
        // in noAcceptances selects the single-line form, so a missing flag leads to the table
        // form.
        Map<String, Object> acceptInfo = (Map<String, Object>) fieldValues.get("ACCEPT_INFO");
        if (Boolean.TRUE.equals(acceptInfo.get("noAcceptances"))) {
            makeStampWithoutAcceptancesInfo(acceptInfo);
        } else {
            makeStampWithAcceptancesInfo(acceptInfo);
        }
    }

    /**
     * Builds one header cell with the last status time, so the stamp is exactly 13 units tall.
     */
    private void makeStampWithoutAcceptancesInfo(Map<String, Object> acceptInfo) {
        JRBasePrintText text = ComponentsUtils.makeTextField(styleProvider, 0, 0, stampWidth, FIELD_HEIGHT, font, "На акцепте " + acceptInfo.get("timeLastStatus"));
        text.setHeight(FIELD_HEIGHT + STAMP_HEADER_FOOTER_PADDING);
        addPadding(text);
        ComponentsUtils.addBorder(text, 0, 0, 0, 0.5F);
        stampElements.add(text);
        availableHeight -= FIELD_HEIGHT + STAMP_HEADER_FOOTER_PADDING;
        stampHeight = FIELD_HEIGHT + STAMP_HEADER_FOOTER_PADDING;
    }

    private void makeStampWithAcceptancesInfo(Map<String, Object> acceptInfo) {
        int x = 0, y = 0;
        // Splits each row into two columns. With a width of 200, the name column gets (int) 96.0 =
        // 96 and the key column the remaining 104, so the two always sum to the full width.
        int subjectNameWidth = (int) (stampWidth * 0.48);
        int keyIdWidth = stampWidth - subjectNameWidth;
        String lastAcceptDate = (String) fieldValues.get("LAST_ACCEPT_DATE");
        String acceptedText = "Акцептован";
        // The date is appended only when it is non-empty; otherwise the header shows the word
        // alone.
        if (ComponentsUtils.notEmpty(lastAcceptDate)) acceptedText += " " + lastAcceptDate;
        JRBasePrintText text = ComponentsUtils.makeTextField(styleProvider, x, y, stampWidth, FIELD_HEIGHT, font, acceptedText);
        text.setHeight(FIELD_HEIGHT + STAMP_HEADER_FOOTER_PADDING);
        addPadding(text);
        ComponentsUtils.addBorder(text, 0, 0, 0, 0.5F);
        stampElements.add(text);
        y += FIELD_HEIGHT + STAMP_HEADER_FOOTER_PADDING;
        availableHeight -= FIELD_HEIGHT + STAMP_HEADER_FOOTER_PADDING;

        JasperReportsContext jasperReportsContext = this.fillContext.getFiller().getJasperReportsContext();
        List<Map> acceptInfoItems = (List<Map>) acceptInfo.get("acceptInfoItems");
        int acceptanceIx = 1;
        font = new Font("Serif", Font.BOLD, 7);
        // acceptInfoItems must be a list of maps, each giving subjectName and keyId for one row.
        // The key label is numbered from 1.
        for (Map acceptInfoItem : acceptInfoItems) {
            JRBasePrintText subjectNameText = ComponentsUtils.makeTextField(styleProvider, x, y, subjectNameWidth, FIELD_HEIGHT, font, (String) acceptInfoItem.get("subjectName"));
            addPadding(subjectNameText);
            // The cell can wrap at word boundaries within the height left, and it then gains 2
            // units of padding.
            ComponentsUtils.stretchTextFieldWithTextWrappingInTheWords(jasperReportsContext, subjectNameText, availableHeight);
            subjectNameText.setHeight(subjectNameText.getHeight() + STAMP_HEADER_FOOTER_PADDING);
            ComponentsUtils.addBorder(subjectNameText, 0, 0, 0.5F, 0);
            stampElements.add(subjectNameText);
            x += subjectNameWidth;
            int subjectNameTextHeight = subjectNameText.getHeight();
            JRBasePrintText keyIdText = ComponentsUtils.makeTextField(styleProvider, x, y, keyIdWidth, FIELD_HEIGHT, font, MessageFormat.format("ID ключа проверки ЭП {0}: ", acceptanceIx) + acceptInfoItem.get("keyId"));
            addPadding(keyIdText);
            ComponentsUtils.stretchTextFieldWithTextWrappingInTheWords(jasperReportsContext, keyIdText, availableHeight);
            keyIdText.setHeight(keyIdText.getHeight() + STAMP_HEADER_FOOTER_PADDING);
            ComponentsUtils.addBorder(keyIdText, 0.5F, 0, 0, 0);
            stampElements.add(keyIdText);
            x -= subjectNameWidth;
            // The taller cell sets the row height. For example, a name wrapped to 24 beside a key
            // cell of 13 gives a row of 24, and y moves down by that amount.
            int rowHeight = Math.max(keyIdText.getHeight(), subjectNameTextHeight);
            ++acceptanceIx;
            y += rowHeight;
            availableHeight -= rowHeight;
        }
        // y has summed the 13-unit header and every row, so it equals the whole stamp height.
        stampHeight = y;
    }

    private void addPadding(JRBasePrintText text) {
        JRLineBox lineBox = text.getLineBox();
        lineBox.setLeftPadding(STAMP_TEXT_LEFT_PADDING);
        lineBox.setTopPadding(STAMP_HEADER_FOOTER_PADDING);
        lineBox.setBottomPadding(STAMP_HEADER_FOOTER_PADDING);
    }
}
