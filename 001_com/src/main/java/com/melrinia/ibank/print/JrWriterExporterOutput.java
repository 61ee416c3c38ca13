/*
 * Adapts one OutputStream passed in by the caller to both the stream and writer exporter output
 * types, encoding text with the given charset name. getWriter creates an OutputStreamWriter on its
 * first call and returns that same writer afterwards. close only flushes the writer and leaves the
 * stream open.
 */
package com.melrinia.ibank.print;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.export.OutputStreamExporterOutput;
import net.sf.jasperreports.export.WriterExporterOutput;

/**
 * Вывод для экспортера.
 */
public class JrWriterExporterOutput implements OutputStreamExporterOutput, WriterExporterOutput {

    private final String encoding;

    private Writer writer;

    private OutputStream outputStream;

    public JrWriterExporterOutput(final OutputStream outputStream, final String encoding) {
        this.outputStream = outputStream;
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    public Writer getWriter() {
        try {
            if (writer == null) {
                writer = new OutputStreamWriter(outputStream, encoding);
            }
            return writer;
        } catch (IOException e) {
            // An unsupported encoding name surfaces here, on the first getWriter call, wrapped as
            // a runtime exception.
            throw new JRRuntimeException(e);
        }
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException ex) {
            // ignore, method cannot fail...
        }
    }

}
