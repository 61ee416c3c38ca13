/*
 * Turns the component's expressions into one printed frame holding a single text element that
 * describes a write-off schedule. evaluate must run before fill, since fill reads only the
 * fieldValues it stores, and prepare records the height that fill later hands to text sizing. A
 * non-null SCHEDULE_EXACT_DATE selects a one-off wording with that date as dd.MM.yyyy; otherwise a
 * monthly wording is built from the month, year and day values. The frame is 499 wide and as tall
 * as the text plus a 5-unit margin above and below.
 */
package com.melrinia.ibank.export.components.physicalschedulednote;

import com.melrinia.ibank.export.PrintTextUtils;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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

public class PhysicalScheduledNoteFillComponent extends BaseFillComponent {
    private static final int STAMP_WIDTH = 499;

    private static final int FIELD_HEIGHT = 11;

    /**
     * Evaluated values by upper-case key; each evaluate overwrites them, and a key that was never
     * evaluated stays absent and reads as null.
     */
    private Map fieldValues = new HashMap();

    private PhysicalScheduledNoteComponent component;

    private int availableHeight;

    /**
     * Shares the same design component but starts with empty fieldValues and no recorded height.
     */
    public PhysicalScheduledNoteFillComponent(PhysicalScheduledNoteFillComponent component) {
        this(component.getComponent());
    }

    public PhysicalScheduledNoteFillComponent(PhysicalScheduledNoteComponent component) {
        this.component = component;
    }

    public void evaluate(byte evaluation) throws JRException {
        for (Iterator i = component.getFieldExpressions().entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            fieldValues.put(e.getKey(), fillContext.evaluate((JRExpression)e.getValue(), evaluation));
        }
    }

    @Override
    public FillPrepareResult prepare(int availableHeight) {
        this.availableHeight = availableHeight;
        return FillPrepareResult.PRINT_NO_STRETCH;
    }

    @Override
    public JRPrintElement fill() {
        JRComponentElement componentElement = fillContext.getComponentElement();
        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();
        JRTemplateFrame template = deduplicate(
                new JRTemplateFrame(fillContext.getElementOrigin(), defaultStyleProvider));
        JRTemplatePrintFrame printFrame = new JRTemplatePrintFrame(template, printElementOriginator);

        int y = 5;

        String description;
        // The value must be a Date or null; null or a missing key chooses the monthly wording.
        Date scheduleExactDate = ((Date)fieldValues.get("SCHEDULE_EXACT_DATE"));
        if (scheduleExactDate != null) {
            description = "Осуществить " + new SimpleDateFormat("dd.MM.yyyy").format(scheduleExactDate) + " разовое списание денежных средств";
        }
        else {
            String parsePattern = "Начиная с {0}.{1} г. по {2}.{3} г. включительно, ежемесячно до {4}-го числа каждого месяца, осуществлять списание денежных средств";
            // The arguments are passed as strings, so MessageFormat inserts them verbatim instead
            // of formatting numbers, and a four-digit year is not split by a grouping separator.
            description = MessageFormat.format(
                    parsePattern,
                    formatDateDigit("SCHEDULE_MONTH_FROM"),
                    formatDateDigit("SCHEDULE_YEAR_FROM"),
                    formatDateDigit("SCHEDULE_MONTH_TILL"),
                    formatDateDigit("SCHEDULE_YEAR_TILL"),
                    formatDateDigit("SCHEDULE_DAY"));
        }
        JRBasePrintText print = PrintTextUtils.createPrintText(defaultStyleProvider, 0, y, STAMP_WIDTH, FIELD_HEIGHT, description);
        PrintTextUtils.adjustTextHeight(fillContext.getFiller().getJasperReportsContext(), print, availableHeight);
        y += print.getHeight();
        printFrame.addElement(print);

        printFrame.setX(componentElement.getX());
        printFrame.setY(fillContext.getElementPrintY());
        printFrame.setWidth(STAMP_WIDTH);
        // y started at 5, so with a text height of 22, y becomes 27 and the frame is 32 tall.
        printFrame.setHeight(y + 5);

        return printFrame;
    }

    public PhysicalScheduledNoteComponent getComponent() {
        return component;
    }

    // Pads single-digit values with a leading zero
    private String formatDateDigit(String prop) {
        // The value must be a non-null Number, otherwise the cast or intValue throws; 7 gives "07"
        // and 12 gives "12".
        Number val = (Number)fieldValues.get(prop);
        return val.intValue() < 10 ? ("0" + val) : val.toString();
    }
}
