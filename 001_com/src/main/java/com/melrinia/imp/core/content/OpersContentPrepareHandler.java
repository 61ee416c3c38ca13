package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.document.ImportDocumentList;
import com.melrinia.imp.core.document.ImportDocumentRecord;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IAccountSource;
import com.melrinia.imp.core.utils.ImportUtils;

import java.math.BigDecimal;

/**
 * Подготавливает БИК и операции документа
 */
@Bean
public class OpersContentPrepareHandler {

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(ImportDocument document, IAccountSource accountSource) {
        prepareBic(document, accountSource);
        prepareOperations(document, accountSource);
    }

    private void prepareBic(ImportDocument document, IAccountSource accountSource) {
        String bic = document.get("BIC", "");

        // A BIC that is already present is never replaced. Otherwise it is taken from the first
        // operation that has a bank BIC, or, when there are no operations, looked up by account.
        // It may end up null.
        if (ImportUtils.isEmpty(bic)) {
            final ImportDocumentList operations = document.getListField("OPERATION");
            if (operations.isEmpty()) {
                final String account = document.get("ACCOUNT");
                if (!ImportUtils.isEmpty(account)) {
                    bic = getBicByAccount(account, accountSource);
                }
            } else {
                bic = getBicFromOperations(operations);
            }
            document.put("BIC", bic);
        }
    }

    private void prepareOperations(ImportDocument document, IAccountSource accountSource) {
        // Evaluated after prepareBic, so a BIC filled in there is used for the currency lookup.
        boolean rubAccount = getRubAccountFlag(document, accountSource);

        final ImportDocumentList operations = document.getListField("OPERATION");
        for (ImportDocumentRecord record : operations) {
            prepareOperTypeAndOperAmount(record);
            prepareOperationAccount(document, record);
            if (rubAccount) {
                prepareRurOperAmount(record);
            }
            // OPER_ID is cleared on every operation.
            record.put("OPER_ID", null);
        }
    }

    /**
     * Определяет, является ли счет организации рублевым
     *
     * @param document      документ импорта
     * @param accountSource источник данных по счетам
     * @return флаг, является ли счет организации рублевым
     */
    private boolean getRubAccountFlag(ImportDocument document, IAccountSource accountSource) {
        final String account = document.get("ACCOUNT");
        final String bic = document.get("BIC");

        // Without both an account and a BIC, the account is treated as non-ruble, so
        // RUR_OPER_AMOUNT is never set.
        if (ImportUtils.isEmpty(account) || ImportUtils.isEmpty(bic))
            return false;

        final InfAccount infAccount = accountSource.findAccount(
                new InfAccountFilter().setBic(bic).setAccount(account).addType(200)
                        .setExternalFlag(true)
        );

        if (infAccount == null)
            return false;

        // Both "RUR" and "RUB" count as rubles.
        return ("RUR".equals(infAccount.getCurrency()) || "RUB".equals(infAccount.getCurrency()));
    }

    /**
     * Извлекает БИК из операций - берет первую попавшуюся непустую запись
     *
     * @param operations операции, из которых производится извлекается БИК
     * @return БИК, извлеченный из операций
     */
    private String getBicFromOperations(ImportDocumentList operations) {
        for (ImportDocumentRecord operation : operations) {
            final String bank = operation.get("CLN_BANK_BIC");
            if (!ImportUtils.isEmpty(bank)) {
                return bank;
            }
        }

        return null;
    }

    /**
     * Извлекает БИК по счету организации
     *
     * @param account       номер счета организации, для которого нужно найти БИК
     * @param accountSource источник данных для поиска БИКа счета по номеру счета
     * @return БИК найденного счета
     */
    private String getBicByAccount(String account, IAccountSource accountSource) {
        final InfAccount clientAccount = accountSource.findAccount(
                new InfAccountFilter().setAccount(account).addType(200).setExternalFlag(true)
        );
        if (clientAccount != null)
            return clientAccount.getBic();
        return null;
    }

    /**
     * Определяет отрицательность/положительность суммы операции и в соответствии с этим - тип операции
     *
     * @param operation операция, в которой нужно обработать эти поля
     */
    private void prepareOperTypeAndOperAmount(ImportDocumentRecord operation) {
        final String operAmount = operation.get("OPER_AMOUNT");
        final String operType = operation.get("OPER_TYPE");
        if (!ImportUtils.isEmpty(operAmount)) {
            BigDecimal amount;
            try {
                amount = new BigDecimal(operAmount);
                if (ImportUtils.isEmpty(operType)) {
                    // An explicit OPER_TYPE is kept. Otherwise the sign decides: "-5.10" gives
                    // type "-1" and the amount "5.10".
                    operation.put("OPER_TYPE", amount.signum() == -1 ? "-1" : "1");
                }
                operation.put("OPER_AMOUNT", amount.abs().toPlainString());
            } catch (Exception e) {
                // On an unparsable amount, the type is forced to "1" even if one was given, and
                // the amount is left as it was.
                operation.put("OPER_TYPE", "1");
            }
        }
    }

    /**
     * Ставит во вновь созданное поле RUR_OPER_AMOUNT такое же значение, как и OPER_AMOUNT,
     * если такое значение присуствует
     *
     * @param operation операция, в которой преобразуется сумма операции
     */
    private void prepareRurOperAmount(ImportDocumentRecord operation) {
        String operAmount;
        if (!ImportUtils.isEmpty(operAmount = operation.get("OPER_AMOUNT"))) {
            // Called after prepareOperTypeAndOperAmount, so it copies the absolute amount.
            operation.put("RUR_OPER_AMOUNT", operAmount);
        }
    }

    /**
     * Добавляет к операции счет организации, если он не указан в операции
     *
     * @param document  документ импорта
     * @param operation обрабатываемая операция
     */
    private void prepareOperationAccount(ImportDocument document, ImportDocumentRecord operation) {
        String clnAcc;
        if (ImportUtils.isEmpty(clnAcc = operation.get("CLN_ACC"))) {
            operation.put("CLN_ACC", document.get("ACCOUNT"));
        }
    }

}
