package com.melrinia.ibank.export;

import net.sf.jasperreports.engine.JRCommonText;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.fill.JRMeasuredText;
import net.sf.jasperreports.engine.fill.TextLineWrapper;
import net.sf.jasperreports.engine.fill.TextMeasureContext;
import net.sf.jasperreports.engine.fill.TextMeasurer;
import net.sf.jasperreports.engine.util.JRStyledText;

class ReportTextMeasurer extends TextMeasurer {
    /**
     * This wrapper replaces the one the parent would pass in, so wrapping uses
     * ParagraphLineWrapper's word-break rules.
     */
    private TextLineWrapper lineWrapper = new ParagraphLineWrapper();

    public ReportTextMeasurer(JasperReportsContext jasperReportsContext, JRCommonText commonText) {
        super(jasperReportsContext, commonText);
        TextMeasureContext textMeasureContext = new TextMeasureContextImpl(this, jasperReportsContext, commonText);
        // The wrapper is initialised once with this measurer's context, before any measure call.
        lineWrapper.init(textMeasureContext);
    }

    @Override
    public JRMeasuredText measure(JRStyledText styledText, int offset, int lineLimit, boolean lineBreakOffsets) {
        // The wrapper must be started on the current text before the parent measures paragraphs
        // with it.
        lineWrapper.start(styledText);
        return super.measure(styledText, offset, lineLimit, lineBreakOffsets);
    }

    @Override
    protected boolean renderParagraph(TextLineWrapper lineWrapper, int paragraphOffset, String paragraph) {
        // Ignores the wrapper argument and always renders with this class's own wrapper.
        return super.renderParagraph(this.lineWrapper, paragraphOffset, paragraph);
    }
}
