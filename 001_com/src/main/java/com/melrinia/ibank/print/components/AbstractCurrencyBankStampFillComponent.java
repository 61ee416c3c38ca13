/*
 * Turns a currency bank stamp component into a printed, bordered frame during report filling. The
 * calls run in a fixed order. First evaluate walks the component's field-expression map and stores
 * each result in fieldValues under the same key. Then prepare records the available height and the
 * report locale, calls the subclass's makeStampComponents, and reports stampHeight as the stretch
 * height. Finally fill wraps stampElements in a frame 195 units wide and stampHeight tall.
 * makeStampComponents must therefore fill stampElements and set stampHeight, using fieldValues and
 * locale.
 */
package com.melrinia.ibank.print.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.component.BaseFillComponent;
import net.sf.jasperreports.engine.component.FillPrepareResult;
import net.sf.jasperreports.engine.fill.JRTemplateFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;

public abstract class AbstractCurrencyBankStampFillComponent<T extends AbstractCurrencyBankStamp>
        extends BaseFillComponent {

    protected static final int FIELD_HEIGHT = 11;
    protected static final int STAMP_WIDTH = 195;

    /**
     * The subclass adds elements here in makeStampComponents. fill places them into the frame in
     * list order.
     */
    protected List<JRPrintElement> stampElements = new ArrayList<>();
    private T component;
    protected Map<String, Object> fieldValues = new HashMap<>();
    protected int availableHeight;
    /**
     * Starts at zero. If makeStampComponents leaves it unchanged, prepare reports a zero stretch
     * and fill builds a zero-height frame.
     */
    protected int stampHeight = 0;
    protected Locale locale;

    public void evaluate(byte evaluation) throws JRException {
        // The expressions come from the component's own map, so the set of keys in fieldValues
        // matches what collectExpressions put there.
        for (Map.Entry<String, JRExpression> stringJRExpressionEntry : this.component.getFieldExpressions().entrySet()) {
            this.fieldValues.put(stringJRExpressionEntry.getKey(),
                    this.fillContext.evaluate(stringJRExpressionEntry.getValue(), evaluation));
        }
    }

    public FillPrepareResult prepare(int availableHeight) {
        this.availableHeight = availableHeight;
        // Read from the master filler's parameter map. This is null when the report-locale
        // parameter is absent from that map.
        locale = (Locale) fillContext.getFiller().getMasterFiller().getParameterValuesMap().get(JRParameter.REPORT_LOCALE);

        makeStampComponents();

        // The false flag reports that the element does not overflow. availableHeight is stored for
        // subclasses but is not compared with stampHeight here.
        return FillPrepareResult.printStretch(stampHeight, false);
    }

    public AbstractCurrencyBankStampFillComponent(T component) {
        this.component = component;
    }

    public JRPrintElement fill() {
        JRComponentElement element = this.fillContext.getComponentElement();
        JRTemplateFrame frameTemplate = new JRTemplateFrame(this.fillContext.getElementOrigin(), this.fillContext.getDefaultStyleProvider());
        ComponentsUtils.addBorder(frameTemplate, 1.0f, 1.0f, 1.0f, 1.0f);
        // deduplicate returns a shared template equal to this one, so repeated stamps reuse a
        // single bordered frame template.
        frameTemplate = this.deduplicate(frameTemplate);
        JRTemplatePrintFrame stampFrame = new JRTemplatePrintFrame(frameTemplate, this.fillContext.getPrintElementOriginator());
        stampFrame.addElements(this.stampElements);
        // X comes from the design element, while Y comes from the current print position. Width is
        // fixed at STAMP_WIDTH, whatever width the element was designed with.
        stampFrame.setX(element.getX());
        stampFrame.setY(this.fillContext.getElementPrintY());
        stampFrame.setWidth(STAMP_WIDTH);
        stampFrame.setHeight(stampHeight);
        return stampFrame;
    }

    public abstract void makeStampComponents();

    public T getComponent() {
        return component;
    }
}
