/*
 * Writes corporate card transaction rows, each a map from key to string value, as delimited text
 * through CsvExporter. The public key constants name the map keys a row is read by, and each
 * ExportFields constant pairs one of them with a column title. The caller supplies the separator
 * type, the stream and the row iterator, then calls export. The nested processor turns the enum
 * into a header list and, for each row, into a value list of equal length and order, with no
 * column treated specially.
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
 * Экспорт списка транзакций по корпоративной карте в формате, пригодном для машинного
 * разбора. Формат разделителей задается {@link CsvSeparatorType}.
 */

public class CsvCorpCardTransactionsExporter {

    /**
     * Rows must use these exact keys, in camel case. They differ from the upper-case keys the
     * account extract exporter reads.
     */
    public final static String TRANSACTION_DATE_KEY_NAME = "transactionDate";
    public final static String AMOUNT_KEY_NAME = "amount";
    public final static String CURRENCY_KEY_NAME = "currency";
    public final static String DETAILS_KEY_NAME = "details";
    public final static String OPER_DATE_KEY_NAME = "operDate";
    public final static String FEE_KEY_NAME = "fee";
    public final static String OPER_AMOUNT_KEY_NAME = "operAmount";
    public final static String MCC_KEY_NAME = "mcc";
    public final static String LOCATION_KEY_NAME = "location";
    public final static String APPROVAL_KEY_NAME = "approval";
    public final static String REF_KEY_NAME = "ref";

    //Тип CSV файла (разделители значений)
    private final CsvSeparatorType csvSeparatorType;
    //Поток экспорта.
    private final OutputStream outputStream;
    //список транзакций для экспорта.
    private final Iterator<Map<String, String>> transactions;

    public CsvCorpCardTransactionsExporter(CsvSeparatorType csvSeparatorType, OutputStream outputStream,
                                          Iterator<Map<String, String>> transactions) {
        this.csvSeparatorType = csvSeparatorType;
        this.outputStream = outputStream;
        this.transactions = transactions;
    }

    public void export() {
        // A fresh processor is built per call. The iterator is handed over unchanged, so rows
        // already consumed by the caller are not exported.
        new CsvExporter(csvSeparatorType, outputStream, new TransactionProcessor()).export(transactions);
    }

    /**
     * Экспортируемые поля транзакции по корпоративной карте
     */
    enum ExportFields {
        /**
         * Constant order is column order for both header and values, since both processor methods
         * walk values(). For example, a row's transactionDate always lands in the first column.
         */
        TRANSACTION_DATE("Дата", TRANSACTION_DATE_KEY_NAME),
        AMOUNT("Сумма", AMOUNT_KEY_NAME),
        CURRENCY("Валюта", CURRENCY_KEY_NAME),
        DETAILS("Описание", DETAILS_KEY_NAME),
        OPER_DATE("Дата обработки", OPER_DATE_KEY_NAME),
        FEE("Комиссия", FEE_KEY_NAME),
        /**
         * Title and key name differ: operAmount carries the amount in the account currency, next
         * to amount in the transaction currency.
         */
        OPER_AMOUNT("Сумма в валюте счета", OPER_AMOUNT_KEY_NAME),
        MCC("MCC", MCC_KEY_NAME),
        LOCATION("Место проведения", LOCATION_KEY_NAME),
        APPROVAL("Код авторизации", APPROVAL_KEY_NAME),
        REF("Референс", REF_KEY_NAME);

        private final String title;
        /**
         * Package-visible so TransactionProcessor can read it without an accessor.
         */
        final String keyName;

        ExportFields(String title, String keyName) {
            this.title = title;
            this.keyName = keyName;
        }   }

    /**
     * Вытаскиваем для каждой транзакции необходимые поля
     */
    static class TransactionProcessor implements CsvReportProcessor {

        /**
         * Only the enclosing class can create it, as export does. A private constructor of a
         * nested class stays accessible there.
         */
        private TransactionProcessor() {}

        @Override
        public List<String> getHeaderElements() {
            List<String> list = new ArrayList<String>();
            // Yields 11 titles, one per constant.
            for (ExportFields field : ExportFields.values()) {
                list.add(field.title);
            }
            return list;
        }

        @Override
        public List<String> getContentElements(Map<String, String> element) {
            List<String> list = new ArrayList<String>();
            for (ExportFields field : ExportFields.values()) {
                // Each key is read and passed through trimToEmpty. A row with extra keys has them
                // ignored, and the value count stays 11.
                list.add(MachineExportUtils.trimToEmpty(element.get(field.keyName)));
            }
            return list;
        }
    }

}
