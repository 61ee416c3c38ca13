package com.melrinia.ibank.print.document.content.zenit;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class ZenitCreditApplicationContentPreparer implements IUserDataContentPreparer {


    @Override
    public void prepareContent(IExportService exportService, InfExportDocument exportDocument, Map<String, Object> userData) {
        // Runs first: an unknown contract type throws here, before any other key is set.
        userData.put("IS_TRUNSH", isTrunsh(exportService, exportDocument));
        userData.put("REPAYMENT_TYPE", getPlainRepaymentType(exportDocument));
        userData.put("PERCENT_TYPE", getPlainPercentType(exportDocument));
        // The flag here is true, while recall passes false, so the two texts can differ.
        userData.put("VERBAL_AMOUNT_WITH_CURRENCY",
                Util.currencySum2Verbal(exportService,
                        (BigDecimal) exportDocument.get("AMOUNT"), (String) exportDocument.get("CURRENCY"),
                        true));
    }

    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument exportDocument, Map<String, Object> userData) {
        userData.put("VERBAL_AMOUNT_WITH_CURRENCY",
                Util.currencySum2Verbal(exportService,
                        (BigDecimal) userData.get("AMOUNT"), (String) userData.get("CURRENCY"),
                        false));
    }

    /**
     * Получить техническое значение для  способа погашения в зависимости от его клиентского представления
     * @param exportDocument документ, используемый для шаблонизации
     * @return техническое значение для способа погашения. Если уходит в default, то это значит, что пришел тип, который не поддерживается.
     */
    private String getPlainRepaymentType(InfExportDocument exportDocument) {
        // A switch on a null String throws NullPointerException; only a missing value fails, any
        // other unknown code gives "OTHER".
        switch (exportDocument.<String>getValueByName("REPAYMENT_TYPE")) {
            case "0":
                return "ON_DATE";
            case "1":
                return "ON_GRAPHIC";
            default:
                return "OTHER";
        }
    }

    /**
     * Получить техническое значение для способа уплаты процентов в зависимости от его клиентского представления
     * @param exportDocument документ, используемый для шаблонизации
     * @return техническое значение для способа уплаты процентов. Если уходит в default, то это значит, что пришел тип, который не поддерживается.
     */
    private String getPlainPercentType(InfExportDocument exportDocument) {
        // Same mapping rules as the repayment type: null throws, unknown codes become "OTHER".
        switch (exportDocument.<String>getValueByName("PERCENT_TYPE")) {
            case "0":
                return "ON_PERCENT";
            case "1":
                return "ON_DEMAND";
            default:
                return "OTHER";
        }
    }


    /**
     * Получить признак транша по переданному типу ссуды.
     * @param exportService сервис экспорта, используемый для создания исключения
     * @param exportDocument документ, используемый для шаблонизации
     * @return признак транша. true = транш, false = нетранш. Транш -- возобновляемая или невозобновляемая кредитная линия,
     * нетранш -- предоставление кредита. Для остальных типов выбрасывается исключение.
     */
    private boolean isTrunsh(IExportService exportService, InfExportDocument exportDocument) {
        String clientContractType = exportDocument.getValueByName("CONTRACT_TYPE");
        // The match is on the exact Russian text, so any change in wording or case leads to the
        // exception.
        switch (clientContractType) {
            case ContractType.OPEN_NEW_RENEWABLE_LINE:
            case ContractType.OPEN_NEW_NON_RENEWABLE_LINE:
                return true;
            case ContractType.LOAN_ISSUANCE:
                return false;
            default:
                throw exportService.createException("Неизвестный тип ссуды");
        }
    }

    // Значения типов ссуд
    private static class ContractType {
        /**
         * These strings must match the document's CONTRACT_TYPE values character for character.
         */
        static final String OPEN_NEW_RENEWABLE_LINE = "об открытии кредитной линии (возобновляемая линия)";
        static final String OPEN_NEW_NON_RENEWABLE_LINE = "об открытии кредитной линии (невозобновляемая линия)";
        static final String LOAN_ISSUANCE = "о предоставлении кредита";
    }

}
