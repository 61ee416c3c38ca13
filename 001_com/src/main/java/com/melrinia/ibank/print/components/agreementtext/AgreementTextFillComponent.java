/*
 * Turns an agreement text component into a single print text at fill time. evaluate reads the
 * string from the TEXT_FIELD_EXPRESSION entry. prepare builds the print text at the element's
 * position and width, measures it and sets its height. fill returns that same object, so prepare
 * must run before fill.
 */
package com.melrinia.ibank.print.components.agreementtext;

import com.melrinia.ibank.print.components.ComponentsUtils;

import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.JRException;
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

    public AgreementTextFillComponent(AgreementTextFillComponent sourceComponent) {
        this(sourceComponent.getAgreementText());
    }

    public AgreementTextFillComponent(AgreementTextComponent agreementText) {
        super();
        this.agreementText = agreementText;
    }

    public AgreementTextComponent getAgreementText() {
        return agreementText;
    }

    @Override
    public void evaluate(byte evaluation) throws JRException {
        text = (String) fillContext.evaluate(agreementText.getFieldExpressions().get("TEXT_FIELD_EXPRESSION"), evaluation);
    }

    @Override
    public FillPrepareResult prepare(int availableHeight) {
        // The print text is rebuilt on each prepare call, so it carries the text from the latest
        // evaluate.
        printText = makePrintText();

        float textHeight = 1.0F;
        JRMeasuredText mt = ComponentsUtils.measureTextField(fillContext.getFiller().getJasperReportsContext(),
                printText, availableHeight, true);
        // A zero measurement keeps the height at 1, so the element never gets zero height.
        if (mt.getTextHeight() > 0)
            textHeight = mt.getTextHeight();
        printText.setTextHeight(textHeight);

        // The height is rounded up; for example, a measured 23.4 gives 24.
        int height = (int) Math.ceil(textHeight);

        int prevHeight = printText.getHeight();
        printText.setHeight(height);

        // Stretch is requested only when the text grows past the designed height. A height of 24
        // against 20 stretches to 24, while 24 against 30 prints without stretch, although the
        // print text has already been set to 24.
        return height > prevHeight ?
                FillPrepareResult.printStretch(height, false) :
                FillPrepareResult.PRINT_NO_STRETCH;
    }

    @Override
    public JRPrintElement fill() {
        return printText;
    }

    private JRBasePrintText makePrintText() {
        JRComponentElement element = fillContext.getComponentElement();
        JRBasePrintText printText = new JRBasePrintText(fillContext.getDefaultStyleProvider());
        printText.setText(text);
        printText.setX(element.getX());
        printText.setY(fillContext.getElementPrintY());
        printText.setWidth(element.getWidth());
        printText.setHeight(element.getHeight());
        printText.copyBox(agreementText.getLineBox());
        JRFont jrFont = agreementText.getFont();
        // Without a font set, the text uses bold 10-point Serif, and a temporary print text serves
        // only as the JRFont holder.
        if (jrFont == null) {
            jrFont = new JRBasePrintText(fillContext.getDefaultStyleProvider());
            jrFont.setFontName("Serif");
            jrFont.setFontSize(10f);
            jrFont.setBold(true);
        }

        printText.setFontName(jrFont.getFontName());
        printText.setFontSize(jrFont.getOwnFontsize());
        printText.setBold(jrFont.isBold());
        printText.setItalic(jrFont.isItalic());
        printText.setUnderline(jrFont.isUnderline());
        printText.setStrikeThrough(jrFont.isStrikeThrough());
        printText.setPdfFontName(jrFont.getPdfFontName());
        printText.setPdfEncoding(jrFont.getPdfEncoding());
        printText.setPdfEmbedded(jrFont.isPdfEmbedded());
        return printText;
    }
}
