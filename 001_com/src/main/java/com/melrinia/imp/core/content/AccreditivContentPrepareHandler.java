/*
 * In the content-preparation phase, runs the injected BankInfoCorrector over three BIC, name and
 * account field triples: recipient, payer and executor bank.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;

@Bean
public class AccreditivContentPrepareHandler {

    /**
     * Нормализация банковских реквизитов
     *
     * @param corrector - проверка банковских реквизитов
     */
    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject BankInfoCorrector corrector) {
        // The three-argument apply passes strict=false to the bank lookup.
        corrector.apply("RCPT_BANK_BIC", "RCPT_BANK_NAME", "RCPT_BANK_ACC");
        corrector.apply("PAYER_BANK_BIC", "PAYER_BANK_NAME", "PAYER_BANK_ACC");
        corrector.apply("EXECUTOR_BANK_BIC", "EXECUTOR_BANK_NAME", "EXECUTOR_BANK_ACC");
    }
}
