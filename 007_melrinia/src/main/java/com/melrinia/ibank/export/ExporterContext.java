package com.melrinia.ibank.export;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.export.JRExporterContext;

/**
 * Context for the exporter object; it will be visible from the export filters
 */
public class ExporterContext extends JRAbstractExporter.BaseExporterContext implements JRExporterContext {

    final LispExporter exporter;

    protected ExporterContext(LispExporter exporter) {
        // Qualified superclass construction, because BaseExporterContext is an inner class of the
        // exporter.
        exporter.super();
        this.exporter = exporter;
    }

    @Override
    public String getExportPropertiesPrefix() {
        // Prefix under which export properties for this exporter are looked up.
        return "net.sf.jasperreports.export.lisp.";
    }

}
