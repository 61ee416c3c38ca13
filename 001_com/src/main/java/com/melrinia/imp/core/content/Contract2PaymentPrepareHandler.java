/*
 * Validates a contract-to-payment document in the validation phase, which it takes with
 * INSTEAD_STRATEGY. Payment fields are looked up in the doc/payment field metadata and contract
 * fields in the doc/contract metadata. Each field in both lists gets a required check followed by
 * a field check, in list order. @Phases names the four prepare phases the handler is registered
 * for.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.Phases;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.phase.PrepareContentPhaseStrategy;
import com.melrinia.imp.core.source.IFieldMetaSource;

@Bean
@Phases(
        {
                PrepareContentPhase.TRIM_CONTENT_PHASE,
                PrepareContentPhase.REPLACE_INCORRECT_VALUES_PHASE,
                PrepareContentPhase.VALIDATE_CONTENT_PHASE,
                PrepareContentPhase.PREPARE_CONTENT_PHASE
        }
)
public class Contract2PaymentPrepareHandler {

    // Fields from the payment form; each one is looked up in the doc/payment metadata.
    private static final String[] PAYMENT_FIELDS = {
            "DATE_DOC",
            "NUM_DOC",
            "PAYER_BANK_BIC",
            "PAYER_ACCOUNT",
            "AMOUNT"
    };

    // Fields from the contract form; each one is looked up in the doc/contract metadata.
    private static final String[] CONTRACT_FIELDS = {
            "CONTRACT_NUM",
            "CONTRACT_CONCLUDE_DATE"
    };

    @Phase(phase = PrepareContentPhase.VALIDATE_CONTENT_PHASE, strategy = PrepareContentPhaseStrategy.INSTEAD_STRATEGY)
    public void validateContent(@Inject ImportDocument content,
                                @Inject AbstractPrepareHelper abstractPrepareHelper) {

        // валидация формы платежек
        IFieldMetaSource paymentFieldMetaSource = abstractPrepareHelper.getFieldMetaSource("doc/payment");
        // This single validator is built from the payment metadata and serves both loops. The
        // contract loop passes it the contract field info.
        SyntaxValidator paymentValidator = new SyntaxValidator(paymentFieldMetaSource);
        for (final String fieldId : PAYMENT_FIELDS) {
            InfField infField = paymentFieldMetaSource.getFieldInfo(fieldId);

            String fieldValue = content.get(fieldId);

            // The required check runs before the field check for every field.
            paymentValidator.validateRequiredField(fieldValue, infField);
            paymentValidator.validateField(fieldId, fieldValue, infField);
        }

        // валидация формы контракта
        IFieldMetaSource contractFieldMetaSource = abstractPrepareHelper.getFieldMetaSource("doc/contract");
        for (final String fieldId : CONTRACT_FIELDS) {
            InfField infField = contractFieldMetaSource.getFieldInfo(fieldId);

            String fieldValue = content.get(fieldId);

            paymentValidator.validateRequiredField(fieldValue, infField);
            paymentValidator.validateField(fieldId, fieldValue, infField);
        }
    }
}
