/*
 * Prepares a currency transit transfer document. It refreshes the receiving bank's details when
 * their BIC is filled and clears the commission currency for the commission kind the reference
 * gives for neither account nor sum. It then copies the client's OKPO, INN and address into CLN_*
 * fields and finally passes the commission fields to the commission corrector. The clearing runs
 * before the corrector, so the corrector sees the emptied currency.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IFieldMetaSource;
import com.melrinia.imp.core.source.IReferenceSource;

import java.util.Arrays;
import java.util.List;

import static com.melrinia.imp.core.phase.FieldsType.UNUSED_FIELDS;
import static com.melrinia.imp.core.utils.ClientFieldKey.ADDRESS;
import static com.melrinia.imp.core.utils.ClientFieldKey.INN;
import static com.melrinia.imp.core.utils.ClientFieldKey.OKPO;
import static com.melrinia.imp.core.utils.ImportUtils.isEmpty;

@Bean
public class CurrencyTransitTransferHandler {

    /**
     * Five field names tagged with the UNUSED_FIELDS field type; the Arrays.asList list has a
     * fixed size.
     */
    @Fields(UNUSED_FIELDS)
    public static final List<String> OLD_CURRENCY_MONITORING_FIELDS = Arrays.asList(
            "DOC_PROV_TYPE", "UNC", "CONTRACT_NUM", "CONTRACT_DATE", "CO_CODE");

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(
            @Inject ImportDocument document,
            @Inject IClientSource source,
            @Inject IReferenceSource reference,
            @Inject IFieldMetaSource metaSource,
            @Inject BankInfoCorrector bankInfoCorrector,
            @Inject CommissionCurrencyCorrector commissionCorrector) {

        // With a blank BIC, the bank name and account are left as imported.
        if (!isEmpty(document.get("RECEIVED_BNK_BIC"))) {
            bankInfoCorrector.apply("RECEIVED_BNK_BIC", "RECEIVED_BNK_NAME", "RECEIVED_BNK_ACCOUNT");
        }

        // Для вида комиссии без счёта и без суммы валюта комиссии очищается
        String commissionKind = document.get("COMMISSION_KIND");
        // The document type comes from the field meta source, not from the document. A blank
        // COMMISSION_KIND never matches, and a null reference result makes equals return false.
        if (!isEmpty(commissionKind) && commissionKind.equals(getCommissionKind(metaSource.getDocType(), 0, 0, reference))) {
            document.put("COMMISSION_CURRENCY", "");
        }

        document.put("CLN_OKPO", source.getClientField(OKPO));
        document.put("CLN_INN", source.getClientField(INN));
        document.put("CLN_ADDR", source.getClientField(ADDRESS));

        commissionCorrector.apply("COMMISSION_ACCOUNT", "COMMISSION_SUM",
                "COMMISSION_CURRENCY", "COMMISSION_KIND");
    }

    /**
     * Reads content_kind from the commission_kind topic matching DOC_TYPE, with ENABLE_ACCOUNT and
     * ENABLE_SUM as the strings of the given ints, for example "0" and "0" from the only caller.
     */
    private String getCommissionKind(String docType, int accountEnabled, int sumEnabled, IReferenceSource reference) {
        return reference.getReferenceTopicField("commission_kind",
                new InfFilter("DOC_TYPE", docType)
                        .set("ENABLE_ACCOUNT", String.valueOf(accountEnabled))
                        .set("ENABLE_SUM", String.valueOf(sumEnabled)),
                "content_kind");
    }

}
