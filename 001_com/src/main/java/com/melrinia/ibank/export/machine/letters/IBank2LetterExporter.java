/*
 * Writes one letter as Cp1251 NAME=value lines, each ending in CRLF, to a stream supplied at
 * construction. Most values come from the LetterExportInfo document map, while branch name,
 * mailbox name and attachment names come from its own fields. The output is a Content-Type line
 * and a blank line, the fixed fields in a set order, then one numbered line per attachment. The
 * stream is neither flushed nor closed here.
 */
package com.melrinia.ibank.export.machine.letters;

import com.melrinia.ibank.export.MachineExportUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class IBank2LetterExporter {
    private OutputStream outputStream;
    private LetterExportInfo exportInfo;

    public IBank2LetterExporter(LetterExportInfo exportInfo, OutputStream outputStream) {
        this.exportInfo = exportInfo;

        this.outputStream = outputStream;
    }



    public void export() {
        try {
            writeKeyValue("Content-Type", "doc/letter");
            // This empty line closes the header block before the field lines.
            outputStream.write("\r\n".getBytes("Cp1251"));

            Map<String, String> exportData = exportInfo.getDocumentContent();

            writeKeyValue("DATE_DOC", exportData.get(LetterExportFields.DATE_DOC));
            writeKeyValue("NUM_DOC", exportData.get(LetterExportFields.NUM_DOC));
            writeKeyValue("REF", exportData.get(LetterExportFields.REF));
            writeKeyValue("SENDER", exportData.get(LetterExportFields.SENDER));
            writeKeyValue("RECIPIENT", exportData.get(LetterExportFields.RECIPIENT));
            writeKeyValue("BRANCH_NAME", exportInfo.getBranchName());
            writeKeyValue("MAILBOX_NAME", exportInfo.getMailBoxName());
            writeKeyValue("SUBJ_LETTER", exportData.get(LetterExportFields.SUBJ_LETTER));

            writeKeyValue("LETTER_BODY", exportData.get(LetterExportFields.LETTER_BODY));

            writeKeyValue(LetterExportFields.CLN_ACCOUNT, exportData.get(LetterExportFields.CLN_ACCOUNT));

            List<String> attachFileNameList = exportInfo.getAttachFileNameList();
            // A null list writes no attachment lines; the names [a, b] give ATTACHMENTS.0=a and
            // ATTACHMENTS.1=b.
            if ( attachFileNameList != null ) {
                int i = 0;
                for(String name : attachFileNameList) {
                    writeKeyValue("ATTACHMENTS." + (i++), name);
                }
            }
        }
        catch (Exception e) {
            // Every failure, including IOException, is rethrown unchecked; lines written before
            // the failure stay in the stream.
            throw new RuntimeException("Ошибка при экспорте письма", e);
        }
    }

    /**
     * Every value, including map entries that are missing and so null, passes through trimToEmpty
     * before it is encoded.
     */
    private void writeKeyValue(String name, String value) throws IOException {
        outputStream.write((name + "=" + MachineExportUtils.trimToEmpty(value)).getBytes("Cp1251"));
        outputStream.write("\r\n".getBytes("Cp1251"));
    }
}
