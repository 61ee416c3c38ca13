/*
 * Turns the evaluated schedule values into one printed frame holding a single text field. evaluate
 * fills fieldValues from the design component's expressions, prepare stores the height the engine
 * offers, and fill builds the frame. The wording depends on whether an exact date was supplied.
 * evaluate must run before fill, because fill reads only fieldValues.
 */
package com.melrinia.ibank.print.components.physicalschedulednote;

import com.melrinia.ibank.print.components.ComponentsUtils;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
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
    /**
     * Starting height of the text field before it is stretched; fill uses the stretched height
     * afterwards.
     */
    private static final int FIELD_HEIGHT = 11;
    private static final int STAMP_WIDTH = 499;

    /**
     * Set by prepare and passed to stretchTextField in fill as the height limit.
     */
    private int availableHeight;
    private PhysicalScheduledNoteComponent component;
    private Map<String, Object> fieldValues = new HashMap<String, Object>();

    /**
     * Only the design component is carried over; evaluated values and the available height start
     * empty.
     */
    public PhysicalScheduledNoteFillComponent(final PhysicalScheduledNoteFillComponent fillComponent) {
        this(fillComponent.getComponent());
    }

    public PhysicalScheduledNoteFillComponent(final PhysicalScheduledNoteComponent component) {
        this.component = component;
    }

    @Override
    public void evaluate(byte evaluationType) throws JRException {
        for (Map.Entry<String, JRExpression> entry : component.getFieldExpressions().entrySet()) {
            fieldValues.put(entry.getKey(), fillContext.evaluate(entry.getValue(), evaluationType));
        }
    }

    /**
     * Always reports no stretch to the engine, although fill still stretches the text field inside
     * the frame.
     */
    public FillPrepareResult prepare(int availableHeight) {
        this.availableHeight = availableHeight;
        return FillPrepareResult.PRINT_NO_STRETCH;
    }

    public JRPrintElement fill() {
        JRComponentElement componentElement = fillContext.getComponentElement();
        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();

        JRTemplateFrame frameTemplate = deduplicate(new JRTemplateFrame(fillContext.getElementOrigin(), defaultStyleProvider));
        JRTemplatePrintFrame frame = new JRTemplatePrintFrame(frameTemplate, printElementOriginator);

        // Top margin of 5; a matching 5 is added at the bottom when the frame height is set.
        int currentY = 5;

        // A non-null exact date takes priority, and the month, year and day fields are then not
        // read at all.
        Date exactDate = (Date) fieldValues.get("SCHEDULE_EXACT_DATE");
        String result;
        if (exactDate != null) {
            DateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            result = "Осуществить " + format.format(exactDate) + " разовое списание денежных средств";
        } else {
            // Used only when there is no exact date; in that case all five fields must evaluate to
            // a Number.
            result = MessageFormat.format("Начиная с {0}.{1} г. по {2}.{3} г. включительно, ежемесячно до {4}-го числа каждого месяца, осуществлять списание денежных средств",
                    formatDateDigit("SCHEDULE_MONTH_FROM"),
                    formatDateDigit("SCHEDULE_YEAR_FROM"),
                    formatDateDigit("SCHEDULE_MONTH_TILL"),
                    formatDateDigit("SCHEDULE_YEAR_TILL"),
                    formatDateDigit("SCHEDULE_DAY"));
        }

        JRBasePrintText textElement = ComponentsUtils.makeTextField(defaultStyleProvider, 0, currentY, STAMP_WIDTH, FIELD_HEIGHT, result);
        ComponentsUtils.stretchTextField(fillContext.getFiller().getJasperReportsContext(), textElement, availableHeight);
        currentY += textElement.getHeight();
        frame.addElement(textElement);

        frame.setX(componentElement.getX());
        frame.setY(fillContext.getElementPrintY());
        frame.setWidth(STAMP_WIDTH);
        // Frame height is the text height plus both margins; e.g. text stretched to 22 gives
        // currentY 27 and a height of 32.
        frame.setHeight(currentY + 5);

        return frame;
    }

    public PhysicalScheduledNoteComponent getComponent() {
        return component;
    }

    /**
     * Pads values below 10 with a leading zero, so month 3 becomes "03" while 12 or 2024 pass
     * through unchanged. The value must be a Number, otherwise the cast fails.
     */
    private String formatDateDigit(String fieldName) {
        Number number = (Number) fieldValues.get(fieldName);
        if (number.intValue() < 10) {
            return "0" + number;
        } else {
            return number.toString();
        }
    }

}
