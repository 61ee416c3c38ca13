/*
 * Maps an ExportFormat to a newly created JasperReports Exporter, one per call, so callers never
 * share exporter state. Only seven formats have a branch; the five formats flagged special (_1C,
 * CSV, IBANK2, STF, UFEBS) and null all reach the IllegalArgumentException.
 */
package com.melrinia.ibank.export;

import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.oasis.JROdtExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.export.Exporter;

/**
 * Фабрика для получения экспортера определенного типа
 */
public class ExporterFactory {
    /**
     * The private constructor keeps this class usable only through its static method.
     */
    private ExporterFactory() {
    }

    public static Exporter createExporter(ExportFormat formatType) {
        if (formatType != null) {
            switch (formatType) {
            case LISP:
                return new LispExporter();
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
            default:
                // проваливаемся на исключение
                break;
            }
        }
        // Also reached for a null argument, in which case string concatenation puts "null" into
        // the message.
        throw new IllegalArgumentException("Не задан экспортер для типа: " + formatType);
    }
}
