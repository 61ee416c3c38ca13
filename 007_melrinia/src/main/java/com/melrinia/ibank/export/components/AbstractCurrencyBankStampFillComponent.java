/*
 * Fill-time base for bank stamps. evaluate stores the value of each of the component's field
 * expressions in fieldValues. prepare records the available height and lets the subclass build
 * stampElements and stampHeight through makeStampComponents, and fill wraps those elements in a
 * bordered frame. Because the three methods share these fields, fill depends on prepare having run
 * first.
 */
package com.melrinia.ibank.export.components;

import com.melrinia.ibank.export.PrintTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.component.BaseFillComponent;
import net.sf.jasperreports.engine.component.FillPrepareResult;
import net.sf.jasperreports.engine.fill.JRTemplateFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;

public abstract class AbstractCurrencyBankStampFillComponent extends BaseFillComponent {
    protected static final int FIELD_HEIGHT = 11;
    /**
     * Fixed frame width that fill applies regardless of the design element's own width.
     */
    protected static final int STAMP_WIDTH = 195;
    protected Map fieldValues;
    protected int availableHeight;
    protected int stampHeight;
    protected List stampElements;
    private AbstractCurrencyBankStamp component;

    public AbstractCurrencyBankStampFillComponent(AbstractCurrencyBankStamp component) {
        this.fieldValues = new HashMap();
        this.stampHeight = 0;
        this.stampElements = new ArrayList();
        this.component = component;
    }

    /**
     * fieldValues gets the same keys as the component's expression map, each with the value the
     * fill context returns for the requested evaluation.
     */
    public void evaluate(byte evaluation) throws JRException {
        Iterator it = this.component.getFieldExpressions().entrySet().iterator();

        while(it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            this.fieldValues.put(entry.getKey(), this.fillContext.evaluate((JRExpression)entry.getValue(), evaluation));
        }

    }

    public FillPrepareResult prepare(int availableHeight) {
        this.availableHeight = availableHeight;
        this.makeStampComponents();
        // Reports stampHeight as the stretched height with no overflow, so the stamp is laid out
        // in one piece at that height.
        return FillPrepareResult.printStretch(this.stampHeight, false);
    }

    public JRPrintElement fill() {
        JRComponentElement componentElement = this.fillContext.getComponentElement();
        JRTemplateFrame templateFrame = new JRTemplateFrame(this.fillContext.getElementOrigin(), this.fillContext.getDefaultStyleProvider());
        // A 1-point pen on every side draws the stamp border, and the template is then
        // deduplicated through the fill component base.
        PrintTextUtils.setBoxPenWidths(templateFrame, 1.0F, 1.0F, 1.0F, 1.0F);
        JRTemplateFrame deduplicatedFrameTemplate = this.deduplicate(templateFrame);
        JRTemplatePrintFrame printFrame = new JRTemplatePrintFrame(deduplicatedFrameTemplate, this.fillContext.getPrintElementOriginator());
        printFrame.addElements(this.stampElements);
        printFrame.setX(componentElement.getX());
        // X comes from the design element and Y from the current print position.
        printFrame.setY(this.fillContext.getElementPrintY());
        printFrame.setWidth(STAMP_WIDTH);
        printFrame.setHeight(this.stampHeight);

        return printFrame;
    }

    public AbstractCurrencyBankStamp getComponent() {
        return this.component;
    }

    /**
     * Called by prepare; fill uses whatever stampElements and stampHeight this leaves, so if it
     * changes neither, the frame is empty and 0 high.
     */
    protected abstract void makeStampComponents();
}
