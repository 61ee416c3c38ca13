/*
 * Builds the "OPERATION_LIST" table that a form template uses to print payment codes with their
 * type names and sums. prepareContent reads the CODE_n and FACT_SUM_n pairs from the export
 * document and renumbers them without the voluntary-insurance code. It appends that code last when
 * the insurance flag and a positive amount are set, then lays the list out in three columns filled
 * top to bottom and pads the table to at least five rows. getValueFromCode maps each code to an
 * EpdType value, logging and falling back to the code itself when no constant matches.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IBankDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.entity.EpdType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Подготовщик данных для формы для ЕПД.
 */
public class QuittanceContentPreparer implements IBankDataContentPreparer {

    /**
     * The loop skips the code "011"; it comes back only at the end from AMOUNT_INS, so its own
     * FACT_SUM from the document is never used.
     */
    private static String CODE_VOLUNTARY_INSURANCE = "011";

    @Override
    public boolean isNeededToPrepare(IExportService exportService, InfExportDocument exportDocument) {
        // Always true, so this preparer runs for every document.
        return true;
    }

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument exportDocument,
                               Map<String, Object> additionalContentData) {

        // Формируем данные для работы шаблона
        List<Map<String, Object>> contentTable = new ArrayList<Map<String, Object>>(5);
        // Формируем исходные данные
        Map<String, Object> resultCodes = new HashMap<String, Object>();
        // Holds the next free compacted slot; after the loop, codeCounter - 1 codes are stored.
        int codeCounter = 1;
        // Заполняем исходные данные
        String paymentCode;
        // Reads at most CODE_1 to CODE_35, and the first missing code stops the scan, so codes
        // after a gap are not read.
        for (int i = 1; i < 36; i++) {
            paymentCode = exportDocument.getValueByName("CODE_" + i);
            if (paymentCode == null) {
                break;
            }
            // Пропускаем код добровольного страхования, чтобы он попал в конец списка платежей.
            if (CODE_VOLUNTARY_INSURANCE.equals(paymentCode)) {
                continue;
            }
            resultCodes.put("CODE_" + codeCounter, paymentCode);
            // The sum is read at the original index i and stored at the compacted index, so it
            // stays paired with its code; CODE_1="011" and CODE_2="001" give CODE_1="001" with the
            // document's FACT_SUM_2.
            resultCodes.put("FACT_SUM_" + codeCounter, exportDocument.get("FACT_SUM_" + i));
            codeCounter++;
        }
        // Код добровольного страхования добавляется в конец списка.
        if ("1".equals(exportDocument.get("IS_AMOUNT_INS"))
                && ((BigDecimal) exportDocument.get("AMOUNT_INS")).signum() > 0) {
            // When IS_AMOUNT_INS is "1", AMOUNT_INS is cast to BigDecimal and must be present. The
            // entry takes the slot after the last loop code, and codeCounter is not incremented,
            // so the row count below, derived from codeCounter, already includes this slot.
            resultCodes.put("CODE_" + codeCounter, CODE_VOLUNTARY_INSURANCE);
            resultCodes.put("FACT_SUM_" + codeCounter, exportDocument.get("AMOUNT_INS"));
        }

        // Число колонок формы.
        int columnCount = 3;
        // Число строк формы.
        int rowCount = (int) Math.ceil((double) codeCounter / columnCount);
        // Заполняем строки формы.
        for (int i = 0; i < rowCount; i++) {
            Map<String, Object> row = new HashMap<String, Object>();
            for (int j = 0; j < columnCount; j++) {
                // Платежи распределяются по колонкам сверху вниз,
                // поэтому в последней строке могут быть пустоты.
                int index = j * rowCount + i + 1;
                // Column-major lookup: with 7 codes, codeCounter is 8 and rowCount is ceil(8/3) =
                // 3. Row 0 then holds codes 1, 4 and 7, while row 2 holds codes 3 and 6, and index
                // 9 is absent.
                String codeValue = (String) resultCodes.get("CODE_" + index);
                if (codeValue != null) {
                    row.put("CODE_" + (j + 1), codeValue);
                    // Each cell's type name is resolved separately, so an unknown code is logged
                    // once per cell.
                    row.put("TYPE_" + (j + 1), getValueFromCode(codeValue, exportService));
                    row.put("SUM_" + (j + 1), resultCodes.get("FACT_SUM_" + index));
                }
            }
            // Rows are added even when none of their cells was filled.
            contentTable.add(row);
        }

        // Pads with empty maps so the template always gets at least five rows; a longer table is
        // kept as it is.
        while (contentTable.size() < 5) {
            contentTable.add(Collections.<String, Object>emptyMap());
        }

        additionalContentData.put("OPERATION_LIST", contentTable);
    }

    /**
     * Возвращает значение кода по ЕПД.
     *
     * @param code код.
     * @param exportService сервис экспорта.
     * @return Значение.
     */
    public static String getValueFromCode(String code, IExportService exportService) {
        try {
            // The code is left-padded with zeros to three digits to form the constant name, so "7"
            // becomes P_007 and "12" becomes P_012. A null code fails here, outside the catch.
            switch (code.length()) {
                case 1:
                    return EpdType.valueOf("P_00" + code).getValue();
                case 2:
                    return EpdType.valueOf("P_0" + code).getValue();
                case 3:
                    return EpdType.valueOf("P_" + code).getValue();
                default:
                    // Longer codes join the same catch path as unknown names, because Enum.valueOf
                    // also throws IllegalArgumentException.
                    throw new IllegalArgumentException("Код платежа не может содержать более 3 символов.");
            }
        } catch (IllegalArgumentException e) {
            exportService.logError("Код платежа '" + code + "' не найден в справочнике ЕПД.", e);
            // The printed type cell then shows the raw code instead of a name.
            return code;
        }
    }

}
