/*
 * Writes a counterparty directory as Windows-1251 key=value text. A Content-Type line carries the
 * export name of the thesaurus type, followed by a blank line. Each row then becomes one line per
 * field, and a blank line separates rows. The thesaurus type chooses the field enum: beneficiary
 * kinds use BeneficiariesRefField, recipient kinds use RecipientsRefField. Row maps are keyed by
 * the field id, and the written name is the enum constant's name.
 */
package com.melrinia.ibank.export.machine.counteragents;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class IBank2Exporter {

    private OutputStream outputStream;
    private ThesaurusType thesaurusType;

    public IBank2Exporter(OutputStream outputStream, ThesaurusType thesaurusType) {
        this.outputStream = outputStream;
        this.thesaurusType = thesaurusType;
    }

    public void export(Iterator<Map<String, String>> iterator) throws IOException {
        // Cp1251 is Java's name for windows-1251. An unsupported charset would surface as an
        // IOException.
        Writer writer = new OutputStreamWriter(outputStream, "Cp1251");

        writer.write("Content-Type=" + thesaurusType.getExportName() + "\r\n");
        writer.write("\r\n");

        // This is built after the Content-Type line is written. A failure here leaves that header
        // already written.
        Map<String, String> fields = getExportFields();
        String header;
        String fieldValue;
        while (iterator.hasNext()) {
            Map<String, String> row = iterator.next();

            // A LinkedHashMap keeps enum declaration order. For a beneficiary row {"0":"X"}, the
            // first line is "INTERMED_BNK_NAME=X".
            for (String fieldName : fields.keySet()) {
                header = fields.get(fieldName);
                fieldValue = row.get(fieldName);
                // A key missing from the row yields null from get, and concatenation writes it as
                // the text null.
                writer.write(header + "=" + fieldValue + "\r\n");
            }

            // Checking hasNext again means no blank line follows the last record. An empty
            // iterator writes only the two header lines.
            if (iterator.hasNext()) { // не на последней записи
                writer.write("\r\n");
            }
        }
        
        // Flushed but not closed, so the caller keeps ownership of the stream.
        writer.flush();
    }

    private Map<String, String> getExportFields() {
        Map<String, String> fields = new LinkedHashMap<>();

        switch (thesaurusType) {
            case BENEFICIARIES:
            case MBENEFICIARIES:
                for (BeneficiariesRefField beneficiariesRefField : BeneficiariesRefField.values()) {
                    fields.put(beneficiariesRefField.getFieldId(), beneficiariesRefField.name());
                }
                break;
            case RECIPIENTS:
            case MRECIPIENTS:
                for (RecipientsRefField recipientsRefField : RecipientsRefField.values()) {
                    fields.put(recipientsRefField.getFieldId(), recipientsRefField.name());
                }
                break;
            // The four constants are all handled above, so this branch is reached only by a
            // constant added later.
            default:
                throw new RuntimeException("Неизвестный тип экспортируемого справочника " + thesaurusType);
        }        

        return fields;
    }
}
