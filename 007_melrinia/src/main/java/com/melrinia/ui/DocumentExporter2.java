/*
 * Builds one document block as Cp1251 text and writes it to the stream given at construction. The
 * block has a content-type header and a blank line, then a $DOCUMENT marker. Next come the fixed
 * keys in array order with their values trimmed, then every extra entry as it is, and finally
 * $DOCUMENT_END.
 */
package com.melrinia.ui;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

public class DocumentExporter2 {
    private OutputStream output;

    public DocumentExporter2(OutputStream outputstream) {
        output = outputstream;
    }

    public void writeDocument(Map fields, Map extraFields) throws IOException {
        // The writer is flushed but not closed, so the stream stays open for the caller.
        Writer writer = new OutputStreamWriter(output, "Cp1251");
        writer.write("Content-Type=doc/enclosure\r\n\r\n");
        writer.write("$DOCUMENT\r\n");
        String fixedKeys[] = keys;

        for (String key : fixedKeys)
        {
            writer.write(key + "=" + com.melrinia.ibank.export.ExportTextUtils.trimToEmpty((String) fields.get(key)) + "\r\n");
        }

        String extraKey;
        // Extra values are written without trimming, in the extra map's key iteration order; the
        // write runs as the loop's update step, after each key is read.
        for (Iterator iterator = extraFields.keySet().iterator(); iterator.hasNext(); writer.write(extraKey + "=" + (String) extraFields.get(extraKey) + "\r\n"))
            extraKey = (String) iterator.next();

        writer.write("$DOCUMENT_END\r\n");
        writer.flush();
    }

    /**
     * The order of this array is the order of the fixed lines in the block.
     */
    private static final String keys[] = {
            "DATE_DOC", "OPER_ID", "OPER_DATE", "CLN_NAME", "CLN_BANK_BIC", "CLN_BANK_NAME", "ACCOUNT", "AMOUNT", "AMOUNT_CURRENCY", "MESSAGE_TYPE",
            "MESSAGE_TEXT"
    };

}
