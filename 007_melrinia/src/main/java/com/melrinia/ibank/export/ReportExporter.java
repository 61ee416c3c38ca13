/*
 * Collects exporter input, output and optional report and exporter configurations through
 * chainable setters; exportReport then creates an exporter for the fixed format and runs it. Input
 * and output must be set before exporting, while the two configurations are applied only when set.
 * Each exportReport call creates a fresh exporter, so the same instance can export again with its
 * stored settings.
 */
package com.melrinia.ibank.export;

import java.io.OutputStream;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.ExporterConfiguration;
import net.sf.jasperreports.export.ExporterInput;
import net.sf.jasperreports.export.ExporterOutput;
import net.sf.jasperreports.export.ReportExportConfiguration;
import net.sf.jasperreports.export.SimpleExporterInput;

/**
* Экспортер отчета. Обертка для Exporter, позволяющая удобно
* конфигурировать отчет
*
* @see ExporterInput
* @see ExporterOutput
* @see ReportExportConfiguration
* @see ExporterConfiguration
*/
public class ReportExporter {
    private final ExportFormat format;

    private ExporterInput input;
    private ExporterOutput output;
    private ReportExportConfiguration reportConfiguration;
    private ExporterConfiguration exporterConfiguration;

    public ReportExporter(String format) {
        // The name is upper-cased before the enum lookup, so lowercase format names work. An
        // unknown name throws IllegalArgumentException and a null one a NullPointerException.
        this(ExportFormat.valueOf(format.toUpperCase()));
    }

    public ReportExporter(ExportFormat format) {
        this.format = format;
    }

    public ExportFormat getFormat() {
        return format;
    }

    // Конфигурирование
    public ReportExporter setInput(ExporterInput input) {
        this.input = input;
        return this;
    }

    public ReportExporter setInput(JasperPrint print) {
        return setInput(new SimpleExporterInput(print));
    }

    public ReportExporter setInput(List reports) {
        return setInput(SimpleExporterInput.getInstance(reports));
    }

    // Конфигурирование
    public ReportExporter setOutput(ExporterOutput output) {
        this.output = output;
        return this;
    }

    public ReportExporter setOutput(OutputStream output) {
        // The encoding defaults to UTF-8.
        return setOutput(output, "UTF-8");
    }

    public ReportExporter setOutput(OutputStream output, String encoding) {
        return setOutput(new ExporterOutput2(output, encoding));
    }

    public ReportExporter setReportConfiguration(ReportExportConfiguration configuration) {
        this.reportConfiguration = configuration;
        return this;
    }

    public ReportExporter setExporterConfiguration(ExporterConfiguration configuration) {
        this.exporterConfiguration = configuration;
        return this;
    }

    // Построение отчета
    /**
     * Конфигурирует экспортер и запускает построение в требуемый формат
     *
     * @see #applyConfiguration(Exporter)
     * @see Exporter#exportReport()
     * @throws JRException
     */
    public void exportReport() throws JRException {
        // The exporter is created before the input/output checks, so a missing setting only shows
        // up here as a JRException, not when configuring.
        Exporter exporter = ExporterFactory.createExporter(format);
        applyConfiguration(exporter);
        exporter.exportReport();
    }

    private void applyConfiguration(Exporter exporter) throws JRException {
        // Both checks run before anything is set on the exporter, so it is never left
        // half-configured.
        if (input == null) {
            throw new JRException("Не заданы входные настройки экспортера");
        }

        if (output == null) {
            throw new JRException("Не заданы выходные настройки экспортера");
        }

        exporter.setExporterInput(input);
        exporter.setExporterOutput(output);

        // The report configuration is set before the exporter configuration, and each is skipped
        // when null.
        if (reportConfiguration != null) {
            exporter.setConfiguration(reportConfiguration);
        }

        if (exporterConfiguration != null) {
            exporter.setConfiguration(exporterConfiguration);
        }
    }
}
