package com.melrinia.ibank.export.machine.opers.ufebs;

import com.melrinia.ibank.export.ExtractOperationCode;
import com.melrinia.ibank.export.MachineExportUtils;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Разные вспомогательные методы
 */
public class UfebsUtils {
    public static final String UFEBS_NAMESPACE = "urn:cbr-ru:ed:v2.0";
    /** Длина последней части БИК (значащей для УФЭБС) */
    private static final int LAST_BIC_DIGITS = 7;
    /**
     * Multiplier for roubles to kopecks.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100L);
    /**
     * Used as EDNo when neither OPERID nor ND gives a digit string.
     */
    private static final String EMPTY_EDNO_REPLACER = "500000000";

    private UfebsUtils() {
    }

    /**
     * Возвращает EDAuthor в нужном формате, взяв последние 7 цифр в БИК банка и добавив в конце эл-та 3 нуля
     * @param bic БИК банка
     */
    public static String getEdAuthor(String bic) {
        // Needs at least 7 characters; e.g. "044525225" gives "4525225000". Shorter input throws.
        return bic.substring(bic.length() - LAST_BIC_DIGITS) + "000";
    }

    /**
     * Вычисляет код дебет/кредит для вставки в поле DC файла УФЭБС
     * @param operType  значение параметра OPER_TYPE в описании операции
     * @param isIncomeOperation признак, является ли операцией прихода средств
     * @return  "1" — дебет, "2" — кредит
     */
    public static String getDebitCreditCode(String operType, boolean isIncomeOperation) {
        // "1" when OPER_TYPE is "-1" on a non-income operation or not "-1" on an income one;
        // otherwise "2".
        return ("-1".equals(operType) == !isIncomeOperation ? "1" : "2");
    }

    /**
     * Вычисление суммы в копейках
     * @param intSum    сумма как строка
     * @return  int-сумма в строке
     */
    public static String getAmountInKopecks(String intSum) {
        BigDecimal bigSum = new BigDecimal(intSum);
        bigSum = bigSum.multiply(HUNDRED);
        // Floor cuts fractions of a kopeck, e.g. "12.345" gives 1234 and "-0.005" gives -1. A null
        // or non-numeric input throws.
        bigSum = bigSum.setScale(0, BigDecimal.ROUND_FLOOR);
        return String.valueOf(bigSum);
    }

    /**
     * Если не удалось получить номер электронного документа ни из поля OPERID, ни из поля ND, возвращает EMPTY_EDNO_REPLACER,
     * иначе - последние 9 цифр номера документа
     * @param operId значение в поле OPERID
     * @param nd значение в поле ND
     */
    public static String getEdNo(String operId, String nd) {
        // OPERID wins; ND is tried only if OPERID is blank or trims to empty, e.g. "000".
        String edNo = "";
        if (!MachineExportUtils.isBlank(operId)) {
            edNo = trimEdNo(operId);
        }
        if (edNo.isEmpty() && !MachineExportUtils.isBlank(nd)) {
            edNo = trimEdNo(nd);
        }
        if (edNo.isEmpty()) {
            edNo = EMPTY_EDNO_REPLACER;
        }
        return edNo;
    }

    /**
     * Удаление из строки ведущих (в начале строки) нулей, а также постановка в строку последних 9 ее цифр,
     * если строка длиннее этого числа
     * @param edNo исходная строка с номером электронного документа
     */
    private static String trimEdNo(String edNo) {
        int len = edNo.length();
        // The last 9 characters are kept before zeros are stripped, e.g. "1000000000123" gives
        // "123".
        if (len > 9) {
            edNo = edNo.substring(len - 9);
        }
        return edNo.replaceFirst("^0+", "");// удаление ведущих нулей
    }

    /**
     * Возвращает true, если для тега EDRefID требуется передача дополнительной информации об ЭД, т.е.
     * если в операции заполнены поля IDD и EDNO, OPER_TYPE равен "-1" и код операции - платежное поручение
     * @param data карта с информацией об операции
     */
    public static boolean isOperEdAddedInfoNeeded(Map<String, String> data) {
        // True only when IDD and EDNO are filled, OPER_TYPE is exactly "-1" and the code is
        // PAYMENT.
        return !(
                MachineExportUtils.isBlank(data.get("IDD")) ||
                MachineExportUtils.isBlank(data.get("EDNO")) ||
                !"-1".equals(data.get("OPER_TYPE")) ||
                ExtractOperationCode.getOperationCode(data.get("OC"), "RUB") != ExtractOperationCode.PAYMENT
        );
    }

    public enum PaymentType {
        POST("Почтой", "2"),
        TELEGRAPH("Телеграфом", "3"),
        QUICKLY("Срочно", "4"),
        URGENTLY("Экстренно", "5");


        private final String fromOpers;
        private final String paymentType;

        PaymentType(String fromOpers, String paymentType) {
            this.fromOpers = fromOpers;
            this.paymentType = paymentType;
        }

        /**
         * Match ignores case; null or unknown text gives "0".
         */
        public static String getPaymentType(String pt) {
            for (PaymentType pType : PaymentType.values()) {
                if(pType.fromOpers.equalsIgnoreCase(pt)) {
                    return pType.paymentType;
                }
            }
            return "0";
        }
    }
}
