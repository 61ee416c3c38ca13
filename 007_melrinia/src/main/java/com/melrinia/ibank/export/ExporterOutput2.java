/*
 * Wraps one caller-supplied OutputStream as both a byte output and a character output, so an
 * exporter can use whichever it needs. The Writer is created on the first getWriter call with the
 * given encoding and then reused. close only flushes that Writer; the stream itself stays open and
 * remains the caller's to close.
 */
package com.melrinia.ibank.export;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.export.OutputStreamExporterOutput;
import net.sf.jasperreports.export.WriterExporterOutput;

public class ExporterOutput2 implements OutputStreamExporterOutput, WriterExporterOutput {

    private final String encoding;
    private Writer writer;
    private OutputStream outputStream;

    public ExporterOutput2(OutputStream out, String encoding) {
        this.outputStream = out;
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    public Writer getWriter() {
        try {
            // An unknown encoding name raises UnsupportedEncodingException, an IOException, which
            // is rewrapped as JRRuntimeException; a null encoding throws NullPointerException
            // instead.
            if (writer == null) {
                writer = new OutputStreamWriter(outputStream, encoding);
            }
            return writer;
        } catch (IOException e) {
            throw new JRRuntimeException(e);
        }
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Writer output may stay buffered in the encoder until this flush, so bytes written directly
     * to the stream in between can land ahead of it; if no Writer was ever requested, nothing
     * happens.
     */
    public void close() {
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException e) {
            // ошибка сброса игнорируется, поток не закрывается
        }
    }
}
