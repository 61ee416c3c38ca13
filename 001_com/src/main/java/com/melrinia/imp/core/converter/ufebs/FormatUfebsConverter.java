/*
 * Converts a UFEBS XML import file into a Cp1251 text file of key=value lines, starting with one
 * Content-Type line. The file is first checked for a signature envelope. An unsigned file is
 * parsed directly. In a signed file, the text of each Object element is Base64-decoded and parsed
 * as inner XML. Both paths end in convertXml, which reads ED101 documents through
 * FormatUfebsReader, maps each with UfebsFieldsConverter and writes it after a blank separator
 * line.
 */
package com.melrinia.imp.core.converter.ufebs;

import com.melrinia.imp.core.converter.ConverterContext;
import com.melrinia.imp.core.converter.IConverter;
import com.melrinia.imp.core.converter.format1c.IFieldsConverter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.io.LimitedInputStream;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.utils.ImportUtils;
import com.sun.org.apache.xerces.internal.impl.PropertyManager;
import com.sun.org.apache.xerces.internal.impl.XMLStreamReaderImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;

import java.util.Base64;

/**
 * Конвертер файла xml в формате УФЭБС
 * (для документов ПП).
 *
 */
public class FormatUfebsConverter implements IConverter {

    /* Наименование тега документа, содержащий данные с ЭЦП */
    private static final String DATA_TAG = "Object";

    @Override
    public void convert(ConverterContext context, ImportSession session) throws Exception {
        File inputFile = context.getInputFile();
        // The check opens the file separately, so the main stream below still starts at the first
        // byte.
        boolean signedImportFile = isSignedImportFile(inputFile);
        try (InputStream stream = new BufferedInputStream(new FileInputStream(inputFile))) {
            try (PrintWriter writer = new PrintWriter(context.getOutputFile(), "Cp1251")) {
                writer.append("Content-Type=").println(context.getDocType());

                // One converter instance is shared by every document and, in a signed file, by
                // every Object block.
                UfebsFieldsConverter converter = new UfebsFieldsConverter();
                if (signedImportFile) {
                    convertSigned(writer, converter, stream);
                } else {
                    convertXml(writer, converter, stream);
                }
            }
        }
    }

    private void convertSigned(PrintWriter writer, IFieldsConverter converter, InputStream stream) throws Exception {
        // The MIME decoder accepts line breaks inside the Base64 text of a signed block.
        Base64.Decoder decoder = Base64.getMimeDecoder();
        PropertyManager propertyManager = new PropertyManager(PropertyManager.CONTEXT_READER);
        propertyManager.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReaderImpl xmlStreamReader = new XMLStreamReaderImpl(stream, propertyManager);
        while (xmlStreamReader.hasNext()) {
            switch (xmlStreamReader.next()) {
                case XMLStreamConstants.START_ELEMENT:
                    // Each Object element is decoded and converted on its own, so a file with
                    // several signed blocks yields the documents of all of them, in file order.
                    if (DATA_TAG.equals(xmlStreamReader.getLocalName())) {
                        convertXml(writer, converter,
                                new ByteArrayInputStream(decoder.decode(xmlStreamReader.getElementText())));
                    }
                    break;
                // A normal end of the envelope returns without error, even if no Object element
                // was found.
                case XMLStreamConstants.END_DOCUMENT:
                    return;
            }
        }

        // Leaving the loop without an END_DOCUMENT event is treated as a malformed file.
        throw new ImportException("Некорректный формат файла УФЭБС");
    }

    private void convertXml(PrintWriter writer, IFieldsConverter converter, InputStream stream) throws Exception {
        try (FormatUfebsReader formatReader =
                     new FormatUfebsReader(new InputStreamReader(stream, "Cp1251"))) {
            while (formatReader.hasDocument()) {
                // The blank line is written before each document, including the first, so it also
                // follows the Content-Type line.
                writer.println();
                ImportDocument document = converter.toBNF(formatReader.nextDocument());
                for (Map.Entry<String, String> field : document.entrySet()) {
                    String value;
                    // Fields whose mapped value is null are left out rather than written as empty.
                    if ((value = field.getValue()) != null) {
                        writer.append(field.getKey()).append("=").println(value);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the file starts with a signature envelope; the LimitedInputStream wrapper
     * is given a 1024-byte limit for this check.
     */
    private boolean isSignedImportFile(File file) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new LimitedInputStream(new FileInputStream(file), 1024), "Cp1251"))) {
            // Файл считается подписанным, если первая строка содержит "<sen:SigEnvelope"
            // или вторая строка начинается с "<sen:SigEnvelope"
            String line = ImportUtils.readWinLine(reader);
            String secondLine = ImportUtils.readWinLine(reader);

            line = line.trim();

            // The first line is matched anywhere after trimming, so an XML declaration before the
            // envelope on the same line still matches; the second line must start with the tag.
            return line.contains("<sen:SigEnvelope") || secondLine != null && secondLine.startsWith("<sen:SigEnvelope");
        } catch (IOException ex) {
            // Read errors are rethrown unchecked, so convert fails before the output file is
            // opened.
            throw new ImportCoreException("Ошибка при считывании файла импорта", ex);
        }
    }

}
