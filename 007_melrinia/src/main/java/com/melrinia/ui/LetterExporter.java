/*
 * Writes one letter as Cp1251 text with CRLF line endings: a Content-Type line, a blank line, then
 * KEY=value lines. The values come from the letter's document map, its branch and mailbox names,
 * and its attachment file names. The stream is neither flushed nor closed here.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.machine.letters.LetterExportInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.melrinia.ibank.export.ExportTextUtils;

public class LetterExporter {
    private OutputStream output;
    private LetterExportInfo letter;

    public LetterExporter(LetterExportInfo letter, OutputStream output) {
        this.letter = letter;
        this.output = output;
    }

    public void writeLetter() {
        try {
            writeField("Content-Type", "doc/letter");
            // The empty CRLF line separates the Content-Type line from the letter fields.
            output.write("\r\n".getBytes("Cp1251"));
            Map letterValues = letter.getDocumentContent();
            writeField("DATE_DOC", (String)letterValues.get("DATE_DOC"));
            writeField("NUM_DOC", (String)letterValues.get("NUM_DOC"));
            writeField("REF", (String)letterValues.get("REF"));
            writeField("SENDER", (String)letterValues.get("SENDER"));
            writeField("RECIPIENT", (String)letterValues.get("RECIPIENT"));
            writeField("BRANCH_NAME", letter.getBranchName());
            writeField("MAILBOX_NAME", letter.getMailBoxName());
            writeField("SUBJ_LETTER", (String)letterValues.get("SUBJ_LETTER"));
            writeField("LETTER_BODY", (String)letterValues.get("LETTER_BODY"));
            writeField("CLN_ACCOUNT", (String)letterValues.get("CLN_ACCOUNT"));
            List filesNameList = letter.getAttachFileNameList();
            if (filesNameList != null) {
                int i = 0;
                for (Iterator iterator = filesNameList.iterator(); iterator.hasNext(); ) {
                    String fileName = (String) iterator.next();
                    // Attachments are numbered from zero in list order, giving ATTACHMENTS.0,
                    // ATTACHMENTS.1 and so on.
                    writeField("ATTACHMENTS."+(i++), fileName);
                }
            }
        } catch (Exception e) {
            // Any failure, including a map value of the wrong type, is wrapped in an unchecked
            // exception. Lines already written stay in the stream.
            throw new RuntimeException("Ошибка при экспорте письма", e);
        }
    }

    private void writeField(String key, String value) throws IOException {
        output.write((key + "=" + ExportTextUtils.trimToEmpty(value)).getBytes("Cp1251"));
        output.write("\r\n".getBytes("Cp1251"));
    }
}
