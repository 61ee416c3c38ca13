package com.melrinia.imp.core.content;

import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;

import java.util.Arrays;
import java.util.List;

/**
 * Обработчик подготовки контента типа документа "Отказ от акцепта"
 */
@Bean
public class RefuseAcceptContentPrepareHandler {

    /**
     * Поля, исключаемые из валидации
     */
    @Fields(FieldsType.EXCLUDED_FOR_VALIDATION_FIELDS)
    public static final List<String> EXCLUDE_FIELDS = Arrays.asList("CONDITION_PAY_TYPE");

    /**
     * Обновляем значения соответствующих ключевых полей для банков получателя и плательщика
     */
    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject BankInfoCorrector bankInfoCorrector) {
        // Each call takes the BIC, name and account fields of one bank; recipient bank first, then
        // payer bank.
        bankInfoCorrector.apply("RCPT_BANK_BIC", "RCPT_BANK_NAME", "RCPT_BANK_ACC");
        bankInfoCorrector.apply("PAYER_BANK_BIC", "PAYER_BANK_NAME", "PAYER_BANK_ACC");
    }
}
