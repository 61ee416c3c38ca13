/*
 * Text measurer that sends all paragraph wrapping through its own ParagraphLineWrapper instead of
 * the wrapper the base class passes in. The constructor initializes that wrapper with a measure
 * context backed by this measurer. measure starts the wrapper on the styled text before the base
 * measurement renders each paragraph.
 */
package com.melrinia.ibank.export;

import net.sf.jasperreports.engine.JRCommonText;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.fill.JRMeasuredText;
import net.sf.jasperreports.engine.fill.TextLineWrapper;
import net.sf.jasperreports.engine.fill.TextMeasureContext;
import net.sf.jasperreports.engine.fill.TextMeasurer;
import net.sf.jasperreports.engine.util.JRStyledText;
import java.awt.font.FontRenderContext;
import net.sf.jasperreports.engine.JRPropertiesHolder;

class ReportTextMeasurer extends TextMeasurer {
    /**
     * One wrapper per measurer, reused across measure calls; each call restarts it on the new
     * text.
     */
    private TextLineWrapper lineWrapper = new ParagraphLineWrapper();

    public ReportTextMeasurer(JasperReportsContext jasperReportsContext, JRCommonText commonText) {
        super(jasperReportsContext, commonText);
        TextMeasureContext textMeasureContext = new TextMeasureContextImpl(this, jasperReportsContext, commonText);
        lineWrapper.init(textMeasureContext);
    }

    @Override
    public JRMeasuredText measure(JRStyledText styledText, int offset, int lineLimit, boolean indentFirstLine, boolean lineBreakOffsets) {
        lineWrapper.start(styledText);
        return super.measure(styledText, offset, lineLimit, indentFirstLine, lineBreakOffsets);
    }

    @Override
    protected boolean renderParagraph(TextLineWrapper lineWrapper, int paragraphOffset, String paragraph) {
        // The lineWrapper argument is ignored in favour of the field.
        return super.renderParagraph(this.lineWrapper, paragraphOffset, paragraph);
    }

  /**
   * Implementation for TextMeasureContext
   */
  static class TextMeasureContextImpl implements TextMeasureContext {
      final JasperReportsContext context;
      final JRCommonText text;
      final ReportTextMeasurer owner;

      TextMeasureContextImpl(ReportTextMeasurer owner, JasperReportsContext context, JRCommonText text) {
          this.owner = owner;
          this.context = context;
          this.text = text;
      }

      @Override
      public JasperReportsContext getJasperReportsContext() {
          return context;
      }

      @Override
      public JRCommonText getElement() {
          return text;
      }

      @Override
      public JRPropertiesHolder getPropertiesHolder() {
          // The properties holder and font render context are fetched from the owner on each call
          // rather than copied, so they reflect the measurer's values at that moment.
          return owner.getTextPropertiesHolder();
      }

      @Override
      public boolean isIgnoreMissingFont() {
          // This context never ignores missing fonts.
          return false;
      }

      @Override
      public FontRenderContext getFontRenderContext() {
          return owner.getFontRenderContext();
      }
  }
}
