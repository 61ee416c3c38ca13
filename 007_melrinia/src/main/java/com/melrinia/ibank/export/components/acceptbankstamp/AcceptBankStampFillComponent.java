/*
 * Lays out and prints the accept stamp as a bordered frame of text cells. Calls must go evaluate,
 * then prepare, then fill. evaluate stores each expression's value in fieldValues; prepare builds
 * the cells and the total height from those values and the element width; fill wraps the cells in
 * a frame at the element's position. The stamp is either one line saying the document is awaiting
 * acceptance, or a header line followed by one row per acceptance: the signer's name on the left
 * and the numbered key ID on the right.
 */
package com.melrinia.ibank.export.components.acceptbankstamp;

import com.melrinia.ibank.export.PrintTextUtils;

import java.awt.Font;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

public class AcceptBankStampFillComponent extends BaseFillComponent {

    /**
     * Base cell height in report units; single-line rows are made two units taller, so 13.
     */
    private static final int FIELD_HEIGHT = 11;
    private static final int STAMP_TEXT_LEFT_PADDING = 3;
    private static final int STAMP_HEADER_FOOTER_PADDING = 2;


    /**
     * Height still free below the rows laid out so far. It starts at the value passed to prepare
     * and is given to text wrapping for each row.
     */
    private int availableHeight;
    private int stampHeight;
    private int stampWidth;

    private AcceptBankStampComponent component;
    /**
     * Evaluated values, keyed like the component's fieldExpressions.
     */
    private Map fieldValues = new HashMap();

    private List stampElements;
    private Font font;
    private JRDefaultStyleProvider styleProvider;


    /**
     * Copy constructor used for cloning. It keeps only the design component, so the copy starts
     * without values or layout.
     */
    public AcceptBankStampFillComponent(AcceptBankStampFillComponent component) {
        this(component.getComponent());
    }


    public AcceptBankStampFillComponent(AcceptBankStampComponent component) {
        this.component = component;
    }


    /**
     * Runs before prepare; each value, including null, replaces the previous one under its key.
     */
    public void evaluate(byte evaluation)  throws JRException {

        for (Map.Entry entry : (Set<Map.Entry>) component.getFieldExpressions().entrySet()) {
            Object value = fillContext.evaluate((JRExpression) entry.getValue(), evaluation);
            fieldValues.put(entry.getKey(), (value == null ? null : value));
        }
    }


    public FillPrepareResult prepare(int availableHeight) {

        this.availableHeight = availableHeight;

        makeStampElements();

        // The second argument reports no overflow, so the stamp is printed in one piece at the
        // computed height.
        return FillPrepareResult.printStretch(stampHeight, false);
    }


    /**
     * Uses stampElements, stampWidth and stampHeight from the most recent prepare call.
     */
    public JRPrintElement fill()
    {
        JRTemplateFrame templateFrame = new JRTemplateFrame(fillContext.getElementOrigin(),
                fillContext.getDefaultStyleProvider());

        PrintTextUtils.setBoxPenWidths(templateFrame, 1f, 1f, 1f, 1f );

        // Swaps in an identical template already known to the filler when one exists, so equal
        // frames share one template.
        templateFrame = deduplicate(templateFrame);

        JRTemplatePrintFrame textField = new JRTemplatePrintFrame(templateFrame, fillContext.getPrintElementOriginator());

        textField.addElements(stampElements);

        // X comes from the design element, and Y from the current print position supplied by the
        // fill context.
        textField.setX(fillContext.getComponentElement().getX());

        textField.setY(fillContext.getElementPrintY());
        textField.setWidth(stampWidth);
        textField.setHeight(stampHeight);

        return textField;
    }


    public AcceptBankStampComponent getComponent() {
        return component;
    }


    /**
     * The width is always the design element's width; the height depends on which layout is
     * chosen.
     */
    private void makeStampElements() {

        stampElements = new ArrayList();

        stampWidth = fillContext.getComponentElement().getWidth();


        // Reset to 8-point bold on every prepare, because the acceptance layout switches the field
        // to 7 point for its rows.
        font = new Font("Serif", Font.BOLD, 8);
        styleProvider = fillContext.getDefaultStyleProvider();

        // Expects ACCEPT_INFO to evaluate to a Map. Only a noAcceptances value of Boolean.TRUE
        // selects the pending layout; a missing key or any other value selects the list of
        // acceptances.
        Map acceptInfo = (Map)fieldValues.get("ACCEPT_INFO");

        if (Boolean.TRUE.equals(acceptInfo.get("noAcceptances"))) {
            makeStampWithoutAcceptancesInfo(acceptInfo);
        } else {
            makeStampWithAcceptancesInfo(acceptInfo);
        }
    }


    /**
     * A single full-width cell with the last status time appended, giving a stamp 13 units high.
     */
    private void makeStampWithoutAcceptancesInfo(Map acceptInfo) {

        int curX = 0;
        int curY = 0;


        int height = FIELD_HEIGHT + 2;

        JRBasePrintText field = PrintTextUtils.createPrintText(styleProvider, curX, curY, stampWidth,
                FIELD_HEIGHT, font, "На акцепте " + acceptInfo.get("timeLastStatus"));
        // The cell is created at the base height, then set to 13 so its top and bottom padding
        // fit.
        field.setHeight(height);
        addPadding(field);
        PrintTextUtils.setBoxPenWidths(field, 0f, 0f, 0f, 0.5f);

        stampElements.add(field);

        curY += height;
        availableHeight -= height;

        stampHeight = curY;
    }


    private void makeStampWithAcceptancesInfo(Map acceptInfo) {

        int curX = 0;
        int curY = 0;

        // The left column gets 48 percent, truncated, and the right column gets the rest. A
        // 200-wide stamp gives 96 and 104, and the two always sum to the full width.
        int col2Width = (int)(stampWidth * 0.48);
        int col3Width = stampWidth - col2Width;

        int height = FIELD_HEIGHT + 2;


        // The date is appended only when it is non-empty; otherwise "Акцептован" stands alone.
        String lastAcceptDate = (String)fieldValues.get("LAST_ACCEPT_DATE");
        String stampText = "Акцептован";
        if (PrintTextUtils.isNotEmpty(lastAcceptDate)) {
            stampText += " " + lastAcceptDate;
        }

        JRBasePrintText field = PrintTextUtils.createPrintText(styleProvider, curX, curY, stampWidth,
                FIELD_HEIGHT, font, stampText);
        field.setHeight(height);
        addPadding(field);
        PrintTextUtils.setBoxPenWidths(field, 0f, 0f, 0f, 0.5f);

        stampElements.add(field);

        curY += height;
        availableHeight -= height;


        JasperReportsContext jasperReportsContext = fillContext.getFiller().getJasperReportsContext();

        // Expects a List of Maps with subjectName and keyId entries, each becoming one row.
        List items = (List)acceptInfo.get("acceptInfoItems");

        int i = 1;
        font = new Font("Serif", Font.BOLD, 7);
        for (Map item : (List<Map>)items) {

            field = PrintTextUtils.createPrintText(styleProvider, curX, curY, col2Width,
                    FIELD_HEIGHT, font, (String) item.get("subjectName"));
            addPadding(field);
            // The cell starts at base height, wrapText grows it to fit the text within the
            // remaining height, and two units are then added for padding.
            PrintTextUtils.wrapText(jasperReportsContext, field, availableHeight);
            field.setHeight(field.getHeight() + STAMP_HEADER_FOOTER_PADDING);
            PrintTextUtils.setBoxPenWidths(field, 0f, 0f, 0.5f, 0f);

            stampElements.add(field);

            height = field.getHeight();


            // The caption numbers keys from 1 in list order, so the second item reads as key 2.
            field = PrintTextUtils.createPrintText(styleProvider, col2Width, curY, col3Width,
                    FIELD_HEIGHT, font, MessageFormat.format("ID ключа проверки ЭП {0}: ", i) + item.get("keyId"));
            addPadding(field);
            PrintTextUtils.wrapText(jasperReportsContext, field, availableHeight);
            field.setHeight(field.getHeight() + STAMP_HEADER_FOOTER_PADDING);
            PrintTextUtils.setBoxPenWidths(field, 0.5f, 0f, 0f, 0f);

            stampElements.add(field);

            // The row height is the taller of the two padded cells. For example, cells of 24 and
            // 13 give a row of 24, which moves the next row down by 24; the shorter cell keeps its
            // own height.
            height = java.lang.Math.max(field.getHeight(), height);

            i++;
            curY += height;
            availableHeight -= height;
        }

        // The total is the header plus all rows; with an empty list it is 13.
        stampHeight = curY;
    }


    /**
     * Every cell gets left padding of 3 and top and bottom padding of 2.
     */
    private void addPadding(JRBasePrintText field) {

        JRLineBox lineBox = field.getLineBox();
        lineBox.setLeftPadding(STAMP_TEXT_LEFT_PADDING);
        lineBox.setTopPadding(STAMP_HEADER_FOOTER_PADDING);
        lineBox.setBottomPadding(STAMP_HEADER_FOOTER_PADDING);
    }
}
