/*
 * Applies the shared commission correction to the COMMISSION_* fields of a currency sale document
 * in the prepare phase.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;

@Bean
public class CurrencyFsaleContentPrepareHandler {
    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject CommissionCurrencyCorrector commissionCurrencyCorrector) {
        commissionCurrencyCorrector.apply("COMMISSION_ACCOUNT",
                "COMMISSION_SUM",
                "COMMISSION_CURRENCY",
                "COMMISSION_KIND");
    }
}
