package com.melrinia.ibank.export;

import java.awt.font.FontRenderContext;

import net.sf.jasperreports.engine.JRCommonText;
import net.sf.jasperreports.engine.JRPropertiesHolder;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.fill.TextMeasureContext;

/**
 * Implementation for TextMeasureContext
 */
class TextMeasureContextImpl implements TextMeasureContext {
    /**
     * Properties and font render context are not held here; they are read from owner on each call.
     */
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
        return owner.getTextPropertiesHolder();
    }

    /**
     * Always false, so a font missing during measurement is not silently ignored.
     */
    @Override
    public boolean isIgnoreMissingFont() {
        return false;
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        return owner.getFontRenderContext();
    }
}
