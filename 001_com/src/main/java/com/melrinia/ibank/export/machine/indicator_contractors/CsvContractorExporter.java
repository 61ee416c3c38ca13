/*
 * Exports contractor check results as a CSV report by handing CsvExporter a processor for header
 * and row cells and an iterator over the rows. The iterator turns each source map into a new,
 * reduced map, and the processor reads that map column by column in ExportReportFields order. The
 * key-name constants tie the two together: the iterator stores values under them and the enum
 * reads by them.
 */
package com.melrinia.ibank.export.machine.indicator_contractors;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.CsvExporter;
import com.melrinia.ibank.export.machine.CsvReportProcessor;
import com.melrinia.ibank.export.machine.CsvSeparatorType;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CsvContractorExporter {

    /**
     * When a source map has an errorCode entry, its row keeps only the INN, and the errorMessage
     * value moves into the status column.
     */
    public static final String ERROR_CODE_KEY_NAME = "errorCode";
    public static final String ERROR_MESSAGE_KEY_NAME = "errorMessage";

    public static final String INN_KEY_NAME = "inn";
    public static final String SHORT_NAME_KEY_NAME = "shortName";
    public static final String NAME_KEY_NAME = "name";
    public static final String CRITICAL_FACTS_KEY_NAME = "criticalFacts";
    public static final String PAY_ATTENTION_FACTS_KEY_NAME = "payAttentionFacts";
    public static final String ACTIVITY_FACTS_KEY_NAME = "activityFacts";
    public static final String ACHIEVEMENTS_KEY_NAME = "achievements";
    public static final String STATUS_KEY_NAME = "status";

    private final CsvSeparatorType csvSeparatorType;
    private final OutputStream outputStream;
    private final List<Map<String, String>> contractors;

    public CsvContractorExporter(CsvSeparatorType csvSeparatorType, OutputStream outputStream, List<Map<String, String>> contractors) {
        this.csvSeparatorType = csvSeparatorType;
        this.outputStream = outputStream;
        this.contractors = contractors;
    }

    /**
     * Each call builds a new CsvExporter and a new iterator, so the contractor list is walked from
     * its start every time export runs.
     */
    public void export() {
        new CsvExporter(csvSeparatorType, outputStream, new ContractorProcessor()).export(new ContractorIterator(contractors));
    }

    /**
     * Wraps the list iterator so that rows are reduced lazily, one at a time, as CsvExporter asks
     * for them.
     */
    static class ContractorIterator implements Iterator<Map<String, String>> {

        private final Iterator<Map<String, String>> contractorsIterator;

        private ContractorIterator(List<Map<String, String>> contractors) {
            this.contractorsIterator = contractors.iterator();
        }

        @Override
        public boolean hasNext() {
            return contractorsIterator.hasNext();
        }

        @Override
        public Map<String, String> next() {
            Map<String, String> contractor = contractorsIterator.next();
            // The row is built in a new map, so the caller's contractor maps are never modified.
            Map<String, String> contractorCutDown = new HashMap<String, String>();

            // Номер ИНН всегда внутри результата запроса
            contractorCutDown.put(INN_KEY_NAME, contractor.get(INN_KEY_NAME));

            // обработка возможной ошибки
            String errorCode;
            // For example, {inn=123, errorCode=E1, errorMessage=not found} becomes {inn=123,
            // status=not found}; the processor then writes empty cells for the four analysis
            // columns and the name column.
            if ((errorCode = contractor.get(ERROR_CODE_KEY_NAME)) == null) {
                // если ошибок нет дополним данными
                String shortName = contractor.get(SHORT_NAME_KEY_NAME);
                // The full name stands in when the short name counts as empty under
                // MachineExportUtils.isEmpty.
                contractorCutDown.put(SHORT_NAME_KEY_NAME, MachineExportUtils.isEmpty(shortName) ? contractor.get(NAME_KEY_NAME) : shortName);
                contractorCutDown.put(CRITICAL_FACTS_KEY_NAME, contractor.get(CRITICAL_FACTS_KEY_NAME));
                contractorCutDown.put(PAY_ATTENTION_FACTS_KEY_NAME, contractor.get(PAY_ATTENTION_FACTS_KEY_NAME));
                contractorCutDown.put(ACTIVITY_FACTS_KEY_NAME, contractor.get(ACTIVITY_FACTS_KEY_NAME));
                contractorCutDown.put(ACHIEVEMENTS_KEY_NAME, contractor.get(ACHIEVEMENTS_KEY_NAME));
                contractorCutDown.put(STATUS_KEY_NAME, contractor.get(STATUS_KEY_NAME));
            } else {
                contractorCutDown.put(STATUS_KEY_NAME, contractor.get(ERROR_MESSAGE_KEY_NAME));
            }
            return contractorCutDown;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Итератор не поддерживает удаление");
        }
    }

    /**
     * Both methods loop over ExportReportFields.values(), so header titles and row cells stay in
     * the same column order.
     */
    static class ContractorProcessor implements CsvReportProcessor {

        private ContractorProcessor() {}

        @Override
        public List<String> getHeaderElements() {
            List<String> result = new ArrayList<String>();
            for (ExportReportFields field : ExportReportFields.values()) {
                result.add(field.title);
            }
            return result;
        }

        @Override
        public List<String> getContentElements(Map<String, String> map) {
            List<String> result = new ArrayList<String>();
            for (ExportReportFields field : ExportReportFields.values()) {
                // Keys a row does not contain, such as the analysis keys on error rows, give null
                // here before trimToEmpty.
                result.add(MachineExportUtils.trimToEmpty(map.get(field.keyName)));
            }
            return result;
        }
    }

    /**
     * The declaration order of the constants is the CSV column order; a new constant adds both a
     * header title and a cell to every row.
     */
    enum ExportReportFields {
        INN("ИНН", INN_KEY_NAME),
        SHORT_NAME("Наименование", SHORT_NAME_KEY_NAME),
        CRITICAL_FACTS("Анализ (критичные)", CRITICAL_FACTS_KEY_NAME),
        PAY_ATTENTION_FACTS("Анализ (обратить внимание)", PAY_ATTENTION_FACTS_KEY_NAME),
        ACTIVITY_FACTS("Анализ (положительные)", ACTIVITY_FACTS_KEY_NAME),
        ACHIEVEMENTS("Анализ (достижения)", ACHIEVEMENTS_KEY_NAME),
        STATUS("Состояние", STATUS_KEY_NAME);

        /**
         * keyName is the key read from the reduced row map, and title is the header text for the
         * column.
         */
        final String keyName;
        private final String title;

        ExportReportFields(String title, String keyName) {
            this.title = title;
            this.keyName = keyName;
        }
    }
}
