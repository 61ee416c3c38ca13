/*
 * Defines the CSV columns of the merchant-operations export, in order, each with a Russian header
 * title and a preparer that builds the cell from a row map. Single-field preparers fetch one value
 * by its MerchantOperationsExportFields report name and return an empty cell for blank input; they
 * differ in whether they escape the text or localize the decimal point. JoiningPreparer
 * concatenates other preparers, and AccountPreparer falls back from one account key to another.
 */
package com.melrinia.ibank.export.machine.sbp.csv;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.CsvSeparatorType;
import com.melrinia.ibank.export.machine.sbp.MerchantOperationsExportFields;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Описание полей csv для экспорта выписки
 */
enum CsvSbpMerchantOpersField {

    /**
     * Declaration order is the column order the exporter uses for both header and data rows, so
     * reordering constants reorders the file.
     */
    CLIENT_ACCOUNT("Счет", new AccountPreparer()),
    OPER_DATE("Дата операции", new SimplePreparer(MerchantOperationsExportFields.OPER_DATE)),
    CORR_BANK_BIC("Бик банка", new SimplePreparer(MerchantOperationsExportFields.CORR_BANK_BIC)),
    CORR_BANK_ACC("Кор. счет банка", new SimplePreparer(MerchantOperationsExportFields.CORR_BANK_ACC)),
    CORR_BANK_NAME("Название банка", new SpecialSymbolsPreparer(MerchantOperationsExportFields.CORR_BANK_NAME)),
    /**
     * Both parts are escaped separately and then joined with a space. When both are blank the cell
     * is a single space, and when only the number is present the cell ends with a trailing space.
     */
    CORR_NAME("Корреспондент", new JoiningPreparer(" ",
            new SpecialSymbolsPreparer(MerchantOperationsExportFields.SBP_CORR_NUMBER),
            new SpecialSymbolsPreparer(MerchantOperationsExportFields.CORR_NAME))),
    NUM_DOC("Номер документа", new SimplePreparer(MerchantOperationsExportFields.NUM_DOC)),
    /**
     * OPER_INCOME reads the row key INCOME and OPER_EXPENSE reads EXPENSE, not keys named after
     * the constants.
     */
    OPER_INCOME("Поступление", new AmountPreparer(MerchantOperationsExportFields.OPER_INCOME)),
    OPER_EXPENSE("Списание", new AmountPreparer(MerchantOperationsExportFields.OPER_EXPENSE)),
    NOTE_PAYMENT("Примечание", new SpecialSymbolsPreparer(MerchantOperationsExportFields.NOTE_PAYMENT));


    CsvSbpMerchantOpersField(String header, ICsvValuePreparer preparer) {
        this.header = header;
        this.preparer = preparer;
    }

    private String header;

    private ICsvValuePreparer preparer;

    public final String getHeader() {
        return header;
    }

    public final ICsvValuePreparer getPreparer() {
        return preparer;
    }

    interface ICsvValuePreparer {

        String getPreparedValue(Map<String, String> line, CsvSeparatorType separator);
    }

    abstract static class AbstractSingleFieldPreparer implements ICsvValuePreparer {

        private final MerchantOperationsExportFields sourceReportField;

        protected AbstractSingleFieldPreparer(MerchantOperationsExportFields sourceReportField) {
            this.sourceReportField = sourceReportField;
        }

        @Override
        public String getPreparedValue(Map<String, String> line, CsvSeparatorType separator) {
            // Looks the value up by the report field name, not the enum name, so CLN_ACCOUNT_ID
            // would read the key ACCOUNT_ID; a missing key gives null, which is passed to prepare
            // as is.
            return prepare(line.get(sourceReportField.getReportFieldName()), separator);
        }

        protected abstract String prepare(String value, CsvSeparatorType separator);
    }

    static class SimplePreparer extends AbstractSingleFieldPreparer {

        SimplePreparer(MerchantOperationsExportFields sourceReportField) {
            super(sourceReportField);
        }

        @Override
        protected String prepare(String value, CsvSeparatorType separator) {
            if (MachineExportUtils.isBlank(value)) {
                return "";
            }
            return value;
        }
    }

    static class SpecialSymbolsPreparer extends AbstractSingleFieldPreparer {

        SpecialSymbolsPreparer(MerchantOperationsExportFields sourceReportField) {
            super(sourceReportField);
        }

        @Override
        protected String prepare(String value, CsvSeparatorType separator) {
            if (MachineExportUtils.isBlank(value)) {
                return "";
            }
            // Only these free-text fields go through MachineExportUtils.escapeCsvValue with the
            // active separator; SimplePreparer and AmountPreparer values are written unescaped.
            return MachineExportUtils.escapeCsvValue(value, separator);
        }
    }

    static class AmountPreparer extends AbstractSingleFieldPreparer {

        AmountPreparer(MerchantOperationsExportFields sourceReportField) {
            super(sourceReportField);
        }

        @Override
        protected String prepare(String value, CsvSeparatorType separator) {
            if (MachineExportUtils.isBlank(value)) {
                return "";
            }
            // With a semicolon separator the decimal point becomes a comma, e.g. "1500.75" becomes
            // "1500,75". Every dot is replaced, so "1.500.75" would become "1,500,75". Other
            // separators leave the value unchanged.
            if (separator == CsvSeparatorType.SEMICOLON) {
                return value.replace(".", ",");
            }
            return value;
        }
    }

    static class JoiningPreparer implements ICsvValuePreparer {

        private final List<ICsvValuePreparer> preparers;

        private final String joiningSeparator;

        JoiningPreparer(String joiningSeparator, ICsvValuePreparer... preparers) {
            this.preparers = Arrays.asList(preparers);
            this.joiningSeparator = joiningSeparator;
        }

        @Override
        public String getPreparedValue(Map<String, String> line, CsvSeparatorType separator) {
            // Runs each part's preparer in constructor order against the same row and separator;
            // blank parts still contribute empty strings, so the joining separators are not
            // dropped.
            return preparers.stream()
                    .map(preparer -> preparer.getPreparedValue(line, separator))
                    .collect(Collectors.joining(joiningSeparator));
        }
    }


    static class AccountPreparer implements ICsvValuePreparer {

        private AccountPreparer() {
        }

        @Override
        public String getPreparedValue(Map<String, String> line, CsvSeparatorType separator) {
            // Neither account value is escaped, and if both are missing or blank the result is an
            // empty string.
            String clnAcc = line.get(MerchantOperationsExportFields.CLN_ACC.getReportFieldName());
            if (!MachineExportUtils.isBlank(clnAcc)) {
                return clnAcc;
            }
            String accById = line.get(MerchantOperationsExportFields.CLIENT_ACCOUNT_BY_ID.getReportFieldName());
            return MachineExportUtils.isBlank(accById) ? "" : accById;
        }
    }
}
