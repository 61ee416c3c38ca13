/*
 * Maps an ExporterType to a new JasperReports exporter, creating a fresh instance on every call so
 * that no exporter is shared between callers.
 */
package com.melrinia.ibank.print;

import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.oasis.JROdtExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.export.Exporter;

public class ExporterFactory {

    private ExporterFactory() { }

    public static Exporter createExporter(final ExporterType type) {
        // The null check comes first because a switch on a null enum throws NullPointerException;
        // here null ends up in the IllegalArgumentException instead.
        if (type != null) {
            switch (type) {
                case LISP:
                    return new JRLispExporter();
                case RTF:
                    return new JRRtfExporter();
                case PDF:
                    return new JRPdfExporter();
                case XLSX:
                    return new JRXlsxExporter();
                case HTML:
                    return new HtmlExporter();
                case DOCX:
                    return new JRDocxExporter();
                case ODT:
                    return new JROdtExporter();
            }
        }
        // Reached for null and for every machine format, such as CSV or UFEBS, since none of them
        // has a case above.
        throw new IllegalArgumentException("Не задан экспортер для типа: " + type);
    }

}
