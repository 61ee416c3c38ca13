/*
 * Writes corporate card account extract rows, each a map from key to string value, as delimited
 * text through CsvExporter. The caller builds the exporter with a separator type, an output stream
 * and a row iterator, then calls export. The nested processor walks the ExportFields enum to give
 * header titles and, for each row, values in the same order. Unlike the other columns, the holder
 * column is assembled from three separate name keys.
 */
package com.melrinia.ibank.export.machine.corp_card;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.CsvExporter;
import com.melrinia.ibank.export.machine.CsvReportProcessor;
import com.melrinia.ibank.export.machine.CsvSeparatorType;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Экспорт списка выписок по корпоративной карте в формате, пригодном для машинного
 * разбора. Формат разделителей задается {@link CsvSeparatorType}.
 */

public class CsvCorpCardAccExtractsExporter {
    /**
     * No row value is read under this key. getContentElements compares against it to build the
     * name from HOLDER_LAST_NAME, HOLDER_FIRST_NAME and HOLDER_MIDDLE_NAME.
     */
    private static final String HOLDER_KEY_NAME = "HOLDER";

    //Тип CSV файла (разделители значений)
    private final CsvSeparatorType csvSeparatorType;
    //Поток экспорта.
    private final OutputStream outputStream;
    //список выписок для экспорта.
    private final Iterator<Map<String, String>> operations;

    public CsvCorpCardAccExtractsExporter(CsvSeparatorType csvSeparatorType, OutputStream outputStream,
                                          Iterator<Map<String, String>> operations) {
        this.csvSeparatorType = csvSeparatorType;
        this.outputStream = outputStream;
        this.operations = operations;
    }

    public void export() {
        // Each call creates a new processor. The stored iterator is passed as it is, so rows are
        // read from wherever the caller left it.
        new CsvExporter(csvSeparatorType, outputStream, new OperationsProcessor()).export(operations);
    }

    /**
     * Экспортируемые поля выписки по корпоративной карте
     */
    enum ExportFields {
        /**
         * Declaration order fixes the column order of both header and rows, because both processor
         * methods walk values(). Moving a constant moves its title and its value together.
         */
        OPER_DATE("Дата операции", "OPER_DATE"),
        OPER_DEBIT("Дебет", "OPER_DEBIT"),
        OPER_CREDIT("Кредит", "OPER_CREDIT"),
        OPER_DETAILS("Основание", "OPER_DETAILS"),
        /**
         * Title and key differ here: the card value is read from CARD_NUMBER.
         */
        CARD("Карта", "CARD_NUMBER"),
        HOLDER("Держатель", HOLDER_KEY_NAME),
        FEE("Комиссия", "FEE"),
        TRANSACTION_DATE("Дата транзакции", "TRANSACTION_DATE"),
        AMOUNT("Сумма транзакции", "AMOUNT"),
        CURRENCY("Валюта транзакции", "CURRENCY"),
        MCC("MCC", "MCC"),
        LOCATION("Место проведения", "LOCATION"),
        APPROVAL("Код авторизации", "APPROVAL"),
        REF("Референс", "REF");

        private final String title;
        /**
         * Package-visible so the processor can read it. For HOLDER it serves only as a marker, not
         * as a map key.
         */
        final String keyName;

        ExportFields(String title, String keyName) {
            this.title = title;
            this.keyName = keyName;
    }   }

    /**
     * Вытаскиваем для каждой выписки необходимые поля
     */
    static class OperationsProcessor implements CsvReportProcessor {

        /**
         * Although private, export can still create it, because members of a nested class are
         * accessible within the enclosing class.
         */
        private OperationsProcessor() {}

        @Override
        public List<String> getHeaderElements() {
            List<String> list = new ArrayList<String>();
            for (ExportFields field : ExportFields.values()) {
                list.add(field.title);
            }
            return list;
        }

        @Override
        public List<String> getContentElements(Map<String, String> element) {
            List<String> list = new ArrayList<String>();
            for (ExportFields field : ExportFields.values()) {
                // The test is by key, not by constant, so any constant whose key equals
                // HOLDER_KEY_NAME would get the name treatment.
                if (HOLDER_KEY_NAME.equals(field.keyName)) {
                    // For example, last X, first Y and middle Z give "X Y Z". A middle name
                    // rejected by isNotEmpty gives "X Y" with no trailing space. Last and first
                    // names skip trimToEmpty, so a null one is joined as Java's text for null.
                    String middleName = element.get("HOLDER_MIDDLE_NAME");
                    //Фамилия Имя [Отчество]
                    String holder = element.get("HOLDER_LAST_NAME") + " "
                            + element.get("HOLDER_FIRST_NAME") + (MachineExportUtils.isNotEmpty(middleName) ? " " + middleName : "");
                    list.add(holder);
                } else {
                    // Every other column reads its own key through trimToEmpty. The list therefore
                    // has one entry per constant, 14 here, matching the header length.
                    list.add(MachineExportUtils.trimToEmpty(element.get(field.keyName)));
                }
            }
            return list;
        }
    }

}
