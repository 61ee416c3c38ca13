/*
 * Converts a 1C input file into a Cp1251 text file of key=value lines, choosing both a reader and
 * a field converter by the context's document type. convert resolves the field converter first, so
 * an unsupported type throws ImportException before any file is opened. It then opens the reader
 * and the writer together and writes one Content-Type line. For each document read, it writes a
 * blank separator and then the fields produced by toBNF. getReader picks a synchronizing reader
 * for payments only when the session asks for document synchronization, an XML reader for the
 * three salary types, and the plain 1C reader otherwise.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.converter.AbstractFormatReader;
import com.melrinia.imp.core.converter.ConverterContext;
import com.melrinia.imp.core.converter.IConverter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.objects.ImportSession;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Конвертер 1С файлов в зависимости от типа документа.
 */
public class Format1CConverter implements IConverter {
    /**
     * Document type identifiers matched against ConverterContext.getDocType(); each one selects a
     * fields converter, and some also select a dedicated reader.
     */
    private static final String PAYMENT = "doc/payment";
    private static final String PAYMENT_REQUEST = "doc/payment_request";
    private static final String SALARY_OPEN_CARD = "doc/salary_open_card";
    private static final String SALARY_REGISTRY = "doc/salary_registry";
    private static final String SALARY_EMPLOYEE_REMOVAL = "doc/salary_employee_removal";

    /**
     * Конвертирует входной файл контекста в выходной файл контекста
     * в текстовом формате (кодировка Cp1251).
     */
    @Override
    public void convert(ConverterContext converterContext, ImportSession importSession) throws Exception {
        // Resolved outside the try block, so an unsupported type throws before the output file is
        // created.
        IFieldsConverter fieldsConverter = getFieldsConverter(converterContext.getDocType());
        try (AbstractFormatReader reader = getReader(converterContext.getDocType(), converterContext.getInputFile(), importSession);
             PrintWriter fileOut = new PrintWriter(converterContext.getOutputFile(), "Cp1251")) {

            // The output begins with a single header line such as Content-Type=doc/payment.
            fileOut.append("Content-Type=")
                    .println(converterContext.getDocType());

            while (reader.hasDocument()) {
                // A blank line comes before every document, including the first, which separates
                // the header and each document from the next.
                fileOut.println();
                ImportDocument doc = reader.nextDocument();
                // The reader's document is replaced by the converted one, so only the converted
                // fields are written.
                doc = fieldsConverter.toBNF(doc);

                // Заполним значения полей документа
                for (Map.Entry<String, String> field : doc.entrySet()) {
                    String value = field.getValue();
                    // Fields whose value is null are dropped instead of being written as "key=".
                    if (value != null) {
                        fileOut.append(field.getKey()).append("=").println(value);
                    }
                }
            }
        }
    }

    private IFieldsConverter getFieldsConverter(String docType) {
        IFieldsConverter fieldsConverter;
        if (PAYMENT.equals(docType)) {
            fieldsConverter = new PaymentFieldsConverter();
        } else if (PAYMENT_REQUEST.equals(docType)) {
            fieldsConverter = new PaymentRequestFieldsConverter();
        } else if (SALARY_OPEN_CARD.equals(docType)) {
            fieldsConverter = new SalaryOpenCardFieldsConverter();
        } else if (SALARY_REGISTRY.equals(docType)) {
            fieldsConverter = new SalaryRegistryFieldsConverter();
        } else if (SALARY_EMPLOYEE_REMOVAL.equals(docType)) {
            fieldsConverter = new SalaryEmployeeRemovalFieldsConverter();
        } else {
            // Any other type, including null, ends here; calling equals on the constants keeps a
            // null type from raising NullPointerException.
            throw new ImportException("Конвертер полей документа с типом \"" + docType + "\" из 1С не поддерживается");
        }
        return fieldsConverter;
    }
    /**
     * Возвращает читалку 1С файла в соответствии с типом документа.
     */
    private AbstractFormatReader getReader(String docType, File inputFile,
                                           ImportSession importSession) throws Exception {
        // Synchronizing readers are used only for payment and payment request; with
        // synchronization off, those types fall through to the plain reader at the end.
        if (importSession.isSynchronizeDocuments()) {
            if (PAYMENT.equals(docType)) {
                EncodingDetector detector = new EncodingDetector(inputFile);
                // Payments pass the payer's BIC and account field names; payment requests below
                // pass the recipient's instead.
                return new Format1CSynchReader(inputFile, detector.getEncoding(EncodingDetector.FileType._1C), importSession, "ПлательщикБИК", "ПлательщикСчет");
            }
            else if (PAYMENT_REQUEST.equals(docType)) {
                EncodingDetector detector = new EncodingDetector(inputFile);
                return new Format1CSynchReader(inputFile, detector.getEncoding(EncodingDetector.FileType._1C), importSession, "ПолучательБИК", "ПолучательСчет");
            }
        }
        if (SALARY_OPEN_CARD.equals(docType)) {
            EncodingDetector detector = new EncodingDetector(inputFile);
            // Salary documents are XML, so the encoding is detected for the XML file type and the
            // reader is given the element name to read.
            return new Format1CXmlReader(
                    inputFile,
                    detector.getEncoding(EncodingDetector.FileType.XML),
                    "Сотрудник");
        }
        if (SALARY_REGISTRY.equals(docType)) {
            EncodingDetector detector = new EncodingDetector(inputFile);
            // The registry passes two element names where the other salary types pass one.
            return new Format1CXmlReader(
                    inputFile,
                    detector.getEncoding(EncodingDetector.FileType.XML),
                    "СчетаПК",
                    "ЗачислениеЗарплаты.Сотрудник");
        }
        if (SALARY_EMPLOYEE_REMOVAL.equals(docType)) {
            EncodingDetector detector = new EncodingDetector(inputFile);
            return new Format1CXmlReader(
                    inputFile,
                    detector.getEncoding(EncodingDetector.FileType.XML),
                    "Сотрудник");
        }

        // Only payment and payment request reach this point, because convert has already rejected
        // every other type; the encoding is detected for the 1C file type.
        EncodingDetector detector = new EncodingDetector(inputFile);
        return new Format1CReader(inputFile, detector.getEncoding(EncodingDetector.FileType._1C));
    }
}
