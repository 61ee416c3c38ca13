/*
 * Prepares a currency payment in two phases. Adaptation drops advance return dates from OPERATIONS
 * records when the client disables them, and removes the Russian bank name and BIC for bank
 * correspondents. Preparation copies the restriction confirmation property for every client. For
 * non-correspondents only, it then fills client details from the client source, derives the bank
 * BIC from a single matching account, and derives the bank name from that BIC.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.document.ImportDocumentRecord;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IAccountSource;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ClientFieldKey;
import com.melrinia.imp.core.utils.ImportUtils;

import java.util.Arrays;
import java.util.List;

@Bean
public class CurrencyPaymentContentPrepareHandler {

    /**
     * Old currency-monitoring field names, tagged for the framework with FieldsType.UNUSED_FIELDS.
     */
    @Fields(FieldsType.UNUSED_FIELDS)
    public static final List<String> OLD_CURRENCY_MONITORING_FIELDS = Arrays.asList(
            "BARGAIN_PASSPORT",
            "CONTRACT",
            "ADVANCE_RETURN_DATE",
            "DOC_PROV_TYPE",
            "EXPECTED_DATE",
            "CONTRACT_DATE",
            "CO_CODE"
    );

    private static final String CUR_MONITORING_ADVANCE_RETURN_DATE_ENABLE = "documents.cur_monitoring.advance_return_date.enable";
    private static final String RESTRICTION_CONFIRMATION = "documents.currency_payment.restriction_confirmation";

    @Phase(PrepareContentPhase.ADAPT_CONTENT_PHASE)
    public void adaptContent(@Inject ImportDocument content,
                             @Inject IClientSource clientSource) {

        // The property defaults to "true", so the date is kept unless the client explicitly sets
        // "false".
        if ("false".equals(clientSource.getClientProperty(CUR_MONITORING_ADVANCE_RETURN_DATE_ENABLE, "true"))) {
            for (final ImportDocumentRecord currencyDetail : content.getListField("OPERATIONS")) {
                currencyDetail.remove("ADVANCE_RETURN_DATE");
            }
        }

        // Correspondents lose these two fields here, and prepareContent returns before refilling
        // them, so they stay absent.
        if (clientSource.isBankCorrespondent()) {
            content.remove("CLN_BNK_RUS_NAME");
            content.remove("CLN_BNK_RUS_BIC");
        }
    }

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject ImportDocument content, @Inject IClientSource clientSource,
                               @Inject IAccountSource accountSource, @Inject IReferenceSource referenceSource) {

        final String restrictionConfirmation = clientSource.getClientProperty(RESTRICTION_CONFIRMATION);
        // An empty property leaves any imported RESTRICTION_CONFIRMATION value as it is.
        if (!ImportUtils.isEmpty(restrictionConfirmation)) {
            content.put("RESTRICTION_CONFIRMATION", restrictionConfirmation);
        }

        // The confirmation above applies to all clients. This return keeps correspondents away
        // from the client details and the bank lookups below.
        if (clientSource.isBankCorrespondent()) {
            return;
        }

        // заполняем реквизиты клиента
        content.put("CLN_INN", clientSource.getClientField(ClientFieldKey.INN));
        // INN, country code and country are always overwritten from the client source. City and
        // address below replace imported values only when the client has them.
        content.put("CLN_COUNTRY_CODE", clientSource.getClientField(ClientFieldKey.COUNTRY_CODE));
        content.put("CLN_COUNTRY", clientSource.getClientField(ClientFieldKey.ENG_COUNTRY));

        String cityName = clientSource.getClientField(ClientFieldKey.ENG_CITY);

        if (!ImportUtils.isEmpty(cityName)) {
            content.put("CLN_CITY", cityName);
        }

        String address = clientSource.getClientField(ClientFieldKey.ENG_ADDRESS);

        if (!ImportUtils.isEmpty(address)) {
            content.put("CLN_ADDR", address);
        }

        content.put("BRANCH_BNK_NAME", null);

        // Если отсутствует реквизит БИК банка-плательщика, но указан счет клиента,
        // то пытаемся найти счет и вытаскиваем из него БИК
        String clnBnkRusBic = content.get("CLN_BNK_RUS_BIC");
        String clnAccount = content.get("CLN_ACCOUNT");
        // The account lookup runs only when there is an account and no BIC. If the filter returns
        // zero or several accounts, the BIC stays empty, and the name lookup below is then skipped
        // too.
        if (ImportUtils.isEmpty(clnBnkRusBic) && !ImportUtils.isEmpty(clnAccount)) {
            InfAccountFilter accountFilter = new InfAccountFilter().setAccount(clnAccount);
            List<InfAccount> accounts = accountSource.getAccounts(accountFilter);
            if (accounts.size() == 1) {
                InfAccount account = accounts.get(0);
                clnBnkRusBic = account.getBic();
                content.put("CLN_BNK_RUS_BIC", clnBnkRusBic);
            }
        }

        // в случае пустого наименования банка, заполняем его по БИК
        if (ImportUtils.isEmpty(content.get("CLN_BNK_RUS_NAME")) && !ImportUtils.isEmpty(clnBnkRusBic)) {
            // Uses the BIC that may have just been derived, matching it against the BIK column of
            // bank_branches. Runs only when no name was imported.
            String bankName = referenceSource.getReferenceTopicField(
                    "bank_branches", "BIK", clnBnkRusBic, "NAME"
            );
            content.put("CLN_BNK_RUS_NAME", bankName);
        }
    }
}
