/*
 * Prepares imported records for the recipients (counterparty) reference book: during the
 * prepare-content phase it clears the charge-related fields unless the charge flag is exactly "1",
 * and it rewrites that flag as "1" or "0".
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.Phases;
import com.melrinia.imp.core.phase.PrepareContentPhase;

/**
 * Обработчик предобработки контента для справочника "Контрагенты"
 */
@Bean
@Phases({PrepareContentPhase.TRIM_CONTENT_PHASE,
        PrepareContentPhase.REPLACE_INCORRECT_VALUES_PHASE,
        PrepareContentPhase.VALIDATE_CONTENT_PHASE,
        PrepareContentPhase.PREPARE_CONTENT_PHASE})
public class RecipientPrepareHandler {
    // The eight fields emptied when the record is not a charge.
    private static final String[] CHARGE_FIELDS = {
            "CHARGE_CREATOR",
            "CHARGE_KBK",
            "CHARGE_OKATO",
            "CHARGE_BASIS",
            "CHARGE_TYPE",
            "CHARGE_NUM_DOC",
            "CHARGE_DATE_DOC",
            "CHARGE_PERIOD"};

    /**
     * Очищает поля начисления, если признак начисления не установлен, и нормализует сам признак
     */
    @Phase(phase = PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject final ImportDocument document) {
        // Only the exact string "1" counts as a charge. Null, "0", "true" or " 1" all count as not
        // a charge.
        boolean isCharge = "1".equals(document.get("IS_CHARGE"));
        if (!isCharge) {
            // For example, IS_CHARGE="yes" empties all eight fields, and IS_CHARGE is then stored
            // as "0".
            for (String field : CHARGE_FIELDS) {
                document.put(field, "");
            }
        }
        document.put("IS_CHARGE", isCharge ? "1" : "0");
        // CHARGE_TYPE is emptied even when isCharge is true, so it always leaves this method
        // empty.
        document.put("CHARGE_TYPE", "");
    }
}
