/*
 * Writes a 1C operations file out as a Cp1251 BNF text file: a Content-Type line, a blank line,
 * the converted header fields, then each converted operation with its keys prefixed OPERATION.n.
 * The input encoding is detected first. Both the reader and the writer are closed by
 * try-with-resources.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.converter.ConverterContext;
import com.melrinia.imp.core.converter.IConverter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.objects.ImportSession;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;

public  class Oper1CConverter implements IConverter {


    @Override
    public void convert(ConverterContext context, ImportSession session) throws Exception {
        OpersFieldsConverter converter = new OpersFieldsConverter();
        File inputFile = context.getInputFile();
        EncodingDetector encoding = new EncodingDetector(inputFile);
        try (Format1COpersReader reader =
                     new Format1COpersReader(inputFile, encoding.getEncoding(EncodingDetector.FileType._1C));
             final PrintWriter bnfWriter = new PrintWriter(context.getOutputFile(), "Cp1251")) {
            // When the reader has no document, the output file is still created but stays empty.
            if (reader.hasDocument()) {
                bnfWriter.append("Content-Type=").println(context.getDocType());
                bnfWriter.println();
                ImportDocument header = converter.headerToBNF(reader.getHeader());
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    String value = entry.getValue();
                    // Null values are left out entirely rather than written as empty.
                    if (value != null) {
                        bnfWriter.append(entry.getKey()).append('=').println(value);
                    }
                }
                // Operations are numbered from 0 in read order; for example the third operation's
                // DOC_NUM is written as OPERATION.2.DOC_NUM.
                int operationIndex = 0;
                ImportDocument document;
                while (reader.hasDocument()) {
                    document = converter.toBNF(reader.nextDocument());
                    for (Map.Entry<String, String> entry : document.entrySet()) {
                        String value = entry.getValue();
                        if (value != null) {
                            bnfWriter.append(formatListField(operationIndex, entry.getKey())).append('=').println(value);
                        }
                    }
                    operationIndex++;
                }
            }
        }

    }

    private String formatListField(int operationIndex, String key) {
        return new StringBuilder("OPERATION")
                .append('.')
                .append(operationIndex)
                .append('.')
                .append(key).toString();
    }
}
