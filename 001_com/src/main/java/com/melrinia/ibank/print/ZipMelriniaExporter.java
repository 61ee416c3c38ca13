/*
 * Writes each filled report into its own entry of a zip stream, naming the entry after the
 * report's name plus the exporter type's file extension. ZipOutputStream rejects a repeated entry
 * name, and the constructor that takes a NamedPrintHandlerWrapper pairs this exporter with a
 * handler that gives repeated names numeric suffixes.
 */
package com.melrinia.ibank.print;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.SimpleExporterInput;

public class ZipMelriniaExporter extends MelriniaExporter {

    @java.lang.Deprecated public ZipMelriniaExporter(ExporterType type) {
        super(type);
    }

    public ZipMelriniaExporter(ExporterType type, ZipOutputStream zipOutStream, NamedPrintHandlerWrapper<?> printHandler) {
        super(type, zipOutStream, printHandler);
    }

    @Override
    public void doExport(Exporter exporter) throws JRException {
        // outputStream must be a ZipOutputStream, as the second constructor supplies.
        final ZipOutputStream zipStream = (ZipOutputStream) outputStream;
        try {
            for (final JasperPrint filledDoc : input) {
                zipStream.putNextEntry(new ZipEntry(filledDoc.getName() + "." + type.getFileExtension()));
                exporter.setExporterInput(new SimpleExporterInput(filledDoc));
                exporter.exportReport();
                zipStream.closeEntry();
            }
            // finish completes the archive without closing the underlying stream, so the caller
            // still closes it; an IOException from any entry becomes a JRException.
            zipStream.finish();
        } catch (IOException e) {
            throw new JRException("Ошибка при экспорте в архив", e);
        }
    }
}
