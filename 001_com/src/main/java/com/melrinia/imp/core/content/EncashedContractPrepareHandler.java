/*
 * Prepares an encashed contract document. It refreshes recipient and payer bank details from their
 * BICs, normalises PAYMENT_TYPE against the payment type reference and defaults IS_CHARGE to "0".
 * It then computes RCPT_KPP, fixes TYPE_OPER to "06" and sets CHARGE_TYPE to null. IS_CHARGE must
 * be defaulted before getKpp reads it, since charge mode changes how an empty KPP is filled.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IReferenceSource;

import java.util.List;

import static com.melrinia.imp.core.phase.FieldsType.EXCLUDED_FOR_VALIDATION_FIELDS;
import static com.melrinia.imp.core.utils.ClientFieldKey.KPP;
import static com.melrinia.imp.core.utils.ClientFieldKey.KPP_ADDON;
import static com.melrinia.imp.core.utils.ImportUtils.isEmpty;
import static com.melrinia.imp.core.utils.ImportUtils.trimToEmpty;
import static java.util.Collections.singletonList;

@Bean
public class EncashedContractPrepareHandler {

    /**
     * Client property read by getKpp; only the literal value "false" locks the KPP.
     */
    private static final String CAN_EDIT_KPP_PROPERTY = "documents.cln_kpp.can_edit";

    /**
     * CHARGE_TYPE is tagged as excluded from validation, which matches the null written to it at
     * the end of prepareContent.
     */
    @Fields(EXCLUDED_FOR_VALIDATION_FIELDS)
    public static final List<String> EXCLUDE_FIELDS = singletonList("CHARGE_TYPE");

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(
            @Inject ImportDocument document,
            @Inject IClientSource client,
            @Inject IReferenceSource reference,
            @Inject BankInfoCorrector bankInfoCorrector) {

        bankInfoCorrector.apply("RCPT_BANK_BIC", "RCPT_BANK_NAME", "RCPT_BANK_ACC");
        bankInfoCorrector.apply("PAYER_BANK_BIC", "PAYER_BANK_NAME", "PAYER_BANK_ACC");

        // Тип платежа приводится к написанию из справочника, к нему добавляется код
        String type;
        if (!isEmpty(type = document.get("PAYMENT_TYPE"))) {
            // The first case-insensitive match wins. With no match, PAYMENT_TYPE stays as imported
            // and PAYMENT_TYPE_CODE is not touched.
            for (InfTopic topic : reference.getPaymentTypesRef()) {
                if (type.equalsIgnoreCase(topic.get("type"))) {
                    document.put("PAYMENT_TYPE", topic.get("type"));
                    document.put("PAYMENT_TYPE_CODE", topic.get("code"));
                    break;
                }
            }
        }

        if (isEmpty(document.get("IS_CHARGE"))) {
            document.put("IS_CHARGE", "0");
        }

        String kpp = getKpp(document, "1".equals(document.get("IS_CHARGE")), client);
        document.put("RCPT_KPP", kpp);
        document.put("TYPE_OPER", "06");

        document.put("CHARGE_TYPE", null);
    }

    private String getKpp(ImportDocument document, boolean isCharges, IClientSource client) {
        String kpp = trimToEmpty(document.get("RCPT_KPP"));

        boolean clnKppNotEditable = "false".equals(client.getClientProperty(CAN_EDIT_KPP_PROPERTY));
        // By operator precedence this reads as (locked and (blank or not within KPP_ADDON)) or
        // (blank and charges). The KPP_ADDON test is a substring check: with RCPT_KPP 123 and
        // KPP_ADDON 99123, the typed value is kept even when the KPP is locked.
        if (clnKppNotEditable &&
                (isEmpty(kpp) || !trimToEmpty(client.getClientField(KPP_ADDON)).contains(kpp)) ||
                isEmpty(kpp) && isCharges) {
            kpp = client.getClientField(KPP);
        }

        // A charge document whose KPP is still empty after the client fallback gets "0".
        return isEmpty(kpp) && isCharges ? "0" : kpp;
    }

}
