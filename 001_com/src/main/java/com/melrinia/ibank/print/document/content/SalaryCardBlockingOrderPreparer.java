package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Класс подготовки контента для заявления на блокировку зарплатной карты.
 * Перед генерацией ПФ значения в документе обрабатываются для записи данных в специальные поля:   <ul>
 * <li>
 * - FIO - ФИО клиента;
 * </li> <li> - CARD_NUMBER - маскированный номер карты;
 * </li> <li> - COUNTRIES_LIST - список отмеченных регионов (при заполненном поле STOP_LIST);
 * </li> <li> - RECENT_TRANSACTIONS_LIST - список последних транзакций;
 * </li> <li> - SPENDING_INFO - сведения о том, кто несет расходы по изготовлению;
 *  </li>
 *  </ul>
 *
 */
public class SalaryCardBlockingOrderPreparer implements IUserDataContentPreparer {

    /**
     * Escaped because String.split takes a regex and a bare "$" would match only the end of input.
     */
    private static final String RECORD_SEPARATOR = "\\$";
    private static final String COLUMN_SEPARATOR = ";";

    private static final String EQUAL_SYMBOL = "=";

    /**
     * Only these keys are accepted in a record; any other key drops the whole record.
     */
    private static final List<String> COLUMNS_HEADERS = Arrays.asList("DT", "CR", "AM", "NM");

    /**
     * Mask keeps 0 leading and 4 trailing digits; bank employees get the full length kept, so
     * nothing is hidden.
     */
    private static final Integer DIGITS_FROM_BEGIN = 0;
    private static final Integer DIGITS_FROM_END = 4;
    private static final Integer MIN_CARD_LENGTH = 5;

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument document, Map<String, Object> result) {
        if ("1".equals(document.getValueByName("STOP_LIST"))) {
            // HashMap iteration order is unspecified, so the region order in COUNTRIES_LIST is not
            // the CB_1..CB_6 order.
            final Map<String, String> countriesMap = new HashMap<String, String>() {
                {
                    put("CB_1", "Европейский союз");
                    put("CB_2", "Центральная, Восточная Европа, Ближний Восток, Африка");
                    put("CB_3", "США");
                    put("CB_4", "Латинская Америка");
                    put("CB_5", "Азия и Океания");
                    put("CB_6", "Канада");
                }
            };
            List<String> countryNames = new ArrayList<>();
            for (Map.Entry<String, String> entry : countriesMap.entrySet()) {
                if ("1".equals(document.getValueByName(entry.getKey()))) {
                    countryNames.add(entry.getValue());
                }
            }
            result.put("COUNTRIES_LIST", Util.join(countryNames, ", "));
        }
        // Parsing string to a list
        result.put("RECENT_TRANSACTIONS_LIST", parseStringTable(document.getValueByName("RECENT_TRANSACTIONS")));
        result.put("SPENDING_INFO", MessageFormat.format("Расходы по изготовлению несет {0}.",
                "1".equals(document.getValueByName("NEW_CARD_PAYER")) ? "организация" : "сотрудник"));

        String cardNumber = document.getValueByName("CARD_NUMBER");
        if (cardNumber != null) {
            result.put("CARD_NUMBER", Util.maskCardNumber(cardNumber, DIGITS_FROM_BEGIN, exportService.isBankEmployer() ? cardNumber.length() : DIGITS_FROM_END, MIN_CARD_LENGTH));
        }
        // Missing name parts become empty strings, so the separating spaces remain even when parts
        // are absent.
        result.put("FIO", Util.defaultString(document.getValueByName("LAST_NAME")) + " " + Util.defaultString(document.getValueByName("FIRST_NAME")) +
                " " + Util.defaultString(document.getValueByName("PATRONYMIC")));
    }

    /**
     * Разбор строки списка последних транзакций клиента в структурированном виде
     * @param text строковый текст, содержащий список транзакций
     * @return коллекция, описывающая список транзакций
     */
    private Collection<Map<String, String>> parseStringTable(String text) {
        Collection<Map<String, String>> table = new ArrayList<>();
        if (Util.isEmpty(text)) {
            return table;
        }
        // Example: "DT=01.01;AM=10$DT=02.01;XX=5" yields only the first record, since XX is not an
        // allowed key.
        for (String record : text.split(RECORD_SEPARATOR)) {
            Map<String, String> tableRecord = new HashMap<>();
            boolean isValidData = true;
            for (String column : record.split(COLUMN_SEPARATOR)) {
                // A value containing "=" or an empty value gives a length other than 2 and
                // invalidates the record.
                String[] recordFields = column.split(EQUAL_SYMBOL);
                if ((recordFields.length != 2) || !COLUMNS_HEADERS.contains(recordFields[0])) {
                    isValidData = false;
                    break;
                }
                // A repeated key within one record keeps the last value.
                tableRecord.put(recordFields[0], recordFields[1]);
            }
            if (isValidData) {
                table.add(tableRecord);
            }
        }
        return table;
    }
}
