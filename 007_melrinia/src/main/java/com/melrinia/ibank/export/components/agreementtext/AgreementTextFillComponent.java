/*
 * Produces the printed text for an agreementText at report fill time. The engine calls evaluate
 * first, which stores the expression result in text. Then prepare builds the print element from
 * that text, measures it and sets its height. fill returns the object that prepare built. Called
 * before any prepare, fill returns null, and prepare shows the text from the most recent evaluate.
 */
package com.melrinia.ibank.export.components.agreementtext;

import com.melrinia.ibank.export.PrintTextUtils;

import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.component.BaseFillComponent;
import net.sf.jasperreports.engine.component.FillPrepareResult;
import net.sf.jasperreports.engine.fill.JRMeasuredText;

public class AgreementTextFillComponent extends BaseFillComponent {

    private final AgreementTextComponent agreementText;

    private String text;
    private JRBasePrintText printText;

    /**
     * The copy shares the same design component rather than duplicating it.
     */
    public AgreementTextFillComponent(AgreementTextFillComponent agreementText) {
        this(agreementText.getAgreementText());
    }

    public AgreementTextFillComponent(AgreementTextComponent agreementText) {
        this.agreementText = agreementText;
    }

    public AgreementTextComponent getAgreementText() {
        return agreementText;
    }

    @Override
    public void evaluate(byte evaluationTime) throws JRException {
        // Uses the same key AgreementTextComponent stores the expression under; a non-String
        // result makes the cast throw ClassCastException.
        JRExpression textExpression = (JRExpression) agreementText.getFieldExpressions().get("TEXT_FIELD_EXPRESSION");
        text = (String) this.fillContext.evaluate(textExpression, evaluationTime);
    }

    @Override
    public FillPrepareResult prepare(int availableStretchHeight) {
        printText = makePrintText();

        // Measures the newly built text within the stretch height still available to the element.
        JRMeasuredText measuredText = PrintTextUtils.measureText(
                this.fillContext.getFiller().getJasperReportsContext(),
                printText,
                availableStretchHeight,
                true);

        float newTextHeight = measuredText.getTextHeight();
        // The negated comparison also catches NaN, so a zero, negative or NaN height becomes 1 and
        // the element keeps at least one unit of height.
        if (!(newTextHeight > 0)) {
            newTextHeight = 1.f;
        }
        printText.setTextHeight(newTextHeight);

        // Example: a measured height of 23.2 becomes 24, and against a design height of 20 the
        // element stretches to 24; a measured 12.5 becomes 13, the height is lowered to 13, and no
        // stretch is reported.
        int newHeight = (int) Math.ceil(newTextHeight);
        int oldHeight = printText.getHeight();
        printText.setHeight(newHeight);

        if (newHeight > oldHeight) {
            return FillPrepareResult.printStretch(newHeight, false);
        } else {
            return FillPrepareResult.PRINT_NO_STRETCH;
        }
    }

    @Override
    public JRPrintElement fill() {
        return printText;
    }

    private JRBasePrintText makePrintText() {

        // Position comes from the design element's X and width and the context's current print Y;
        // the design height is only a starting value that prepare replaces.
        JRComponentElement componentElement = this.fillContext.getComponentElement();

        JRBasePrintText printText = new JRBasePrintText(this.fillContext.getDefaultStyleProvider());
        printText.setText(text);

        printText.setX(componentElement.getX());
        printText.setY(this.fillContext.getElementPrintY());
        printText.setWidth(componentElement.getWidth());
        printText.setHeight(componentElement.getHeight());

        // The box settings are copied onto the print element, so it does not hold the component's
        // own box.
        printText.copyBox(agreementText.getLineBox());

        JRFont font = this.agreementText.getFont();
        // With no font on the component, a spare JRBasePrintText acts as the font source: bold
        // 10pt Serif, with its other font properties coming from the default style provider.
        if (font == null) {
            font = new JRBasePrintText(this.fillContext.getDefaultStyleProvider());
            ((JRBasePrintText) font).setFontName("Serif");
            ((JRBasePrintText) font).setFontSize(10F);
            ((JRBasePrintText) font).setBold(true);
        }

        printText.setFontName(font.getFontName());
        // getOwnFontsize takes only a size set on the font itself, not one inherited from a style.
        printText.setFontSize(font.getOwnFontsize());
        printText.setBold(font.isBold());
        printText.setItalic(font.isItalic());
        printText.setUnderline(font.isUnderline());
        printText.setStrikeThrough(font.isStrikeThrough());
        printText.setPdfFontName(font.getPdfFontName());
        printText.setPdfEncoding(font.getPdfEncoding());
        printText.setPdfEmbedded(font.isPdfEmbedded());
        return printText;
    }

}
