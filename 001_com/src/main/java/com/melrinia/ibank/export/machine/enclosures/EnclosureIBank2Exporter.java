/*
 * Writes one enclosure document as Cp1251 text to a stream supplied at construction. The output is
 * a content-type line and a blank line, a $DOCUMENT marker, the fixed fields as NAME=value lines,
 * every requisite entry, then $DOCUMENT_END, each line ending in CRLF. export flushes its writer
 * but never closes it, so the caller still owns the stream.
 */
package com.melrinia.ibank.export.machine.enclosures;

import com.melrinia.ibank.export.MachineExportUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

public class EnclosureIBank2Exporter {
    /**
     * The array order is the output order, and each name is also the key looked up in exportData;
     * a key absent from the map gets a null value, which goes through trimToEmpty.
     */
    private static final String[] EXPORT_FIELDS = new String [] {
            "DATE_DOC",
            "OPER_ID",
            "OPER_DATE",
            "CLN_NAME",
            "CLN_BANK_BIC",
            "CLN_BANK_NAME",
            "ACCOUNT",
            "AMOUNT",
            "AMOUNT_CURRENCY",
            "MESSAGE_TYPE",
            "MESSAGE_TEXT",
            "OPER_TYPE"
    };

    private OutputStream outputStream;

    /**
     * Конструктор
     * @param outputStream - поток куда будет записыватся результат
     */
    public EnclosureIBank2Exporter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void export(Map<String, String> exportData, Map<String, String> exportRequisites) throws IOException {
        Writer writer = new OutputStreamWriter(outputStream,"Cp1251");
        writer.write("Content-Type=doc/enclosure\r\n\r\n");
        writer.write("$DOCUMENT\r\n");
        for (String attr : EXPORT_FIELDS) {
            String value = exportData.get(attr);
            writer.write(attr + "=" + MachineExportUtils.trimToEmpty(value) + "\r\n");
        }
        // Requisite values are concatenated as they are, without trimToEmpty, so a null value is
        // written as the text "null"; their order follows the map's key iteration order.
        for (String attr : exportRequisites.keySet()) {
            String value = exportRequisites.get(attr);
            writer.write(attr + "=" + value + "\r\n");
        }

        writer.write("$DOCUMENT_END\r\n");
        // The OutputStreamWriter can hold encoded characters in its buffer, so without this flush
        // part of the document might never reach the stream.
        writer.flush();
    }

}
