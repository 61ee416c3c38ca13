/*
 * Normalizes the commission fields of the injected document. It looks up the commission kind in
 * the commission_kind reference for the current document type and clears the sum, currency or
 * account fields that the kind disables. It then sets the commission currency from the currency
 * part of the account number. The document and both sources come in through the constructor, so an
 * instance works on that one document, and callers supply the four field names to apply.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.source.IFieldMetaSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ImportUtils;

@Bean
public class CommissionCurrencyCorrector {
    private final ImportDocument content;
    private final IReferenceSource referenceSource;
    private final IFieldMetaSource currentFieldMetaSource;

    private static final String RUR_CURRENCY_CODE = "810";
    private static final String RUB_CURRENCY_CODE = "643";

    public CommissionCurrencyCorrector(@Inject ImportDocument contentDocument, @Inject IReferenceSource referenceSource, @Inject IFieldMetaSource currentFieldMetaSource) {
        this.content = contentDocument;
        this.referenceSource = referenceSource;
        this.currentFieldMetaSource = currentFieldMetaSource;
    }

    /**
     * Нормализует поле с валютой комиссии
     *
     * @param commissionAccountField поле счета, с которого списывается комиссия
     * @param commissionSumField     поле с суммой комиссии
     * @param commissionCurrencyField поле валюты комиссии
     * @param commissionKindField    поле с видом комиссии
     */
    public void apply(String commissionAccountField, String commissionSumField, String commissionCurrencyField, String commissionKindField) {

        // The account is read before the kind check. If enable_account clears the account field
        // below, a non-empty original account still drives the currency lookup.
        final String account = content.get(commissionAccountField);

        InfTopic kindTopic = getCommissionKindTopic(currentFieldMetaSource.getDocType(), content.get(commissionKindField));

        // A kind with enable_sum "0" empties both the sum and the currency, which also makes the
        // currency step below skip.
        if ("0".equals(kindTopic.get("enable_sum"))) {
            content.put(commissionCurrencyField, null);
            content.put(commissionSumField, null);
        }
        if ("0".equals(kindTopic.get("enable_account"))) {
            content.put(commissionAccountField, null);
        }

        // The currency is set only when both a sum and an account are present, and it overwrites
        // any currency given in the document.
        if (!ImportUtils.isEmpty(content.get(commissionSumField)) && !ImportUtils.isEmpty(account)) {

            String currencyCode = getAccountCurrencyCode(account);

            InfCurrency currency = getCurrency("CODE_CURRENCY", currencyCode);

            content.put(commissionCurrencyField, currency.getCurrency());
        }
    }

    private String getAccountCurrencyCode(String account) {
        // Takes characters 6 to 8 of the account, so "12345678..." yields "678". An account
        // shorter than eight characters throws StringIndexOutOfBoundsException.
        String currencyCode = account.substring(5, 8);
        if (RUR_CURRENCY_CODE.equals(currencyCode)) {
            currencyCode = RUB_CURRENCY_CODE;
        }
        return currencyCode;
    }

    /**
     * The second argument holds the kind value from the document, not a field name. The returned
     * topic's enable_sum and enable_account flags steer apply.
     */
    private InfTopic getCommissionKindTopic(String docType, String commissionKindField) {
        final InfFilter commissionKindFilter = new InfFilter("DOC_TYPE", docType)
                .set("CONTENT_KIND", commissionKindField);

        return referenceSource.getReferenceTopic("commission_kind", commissionKindFilter);
    }

    private InfCurrency getCurrency(String filterKey, String filterValue) {
        final InfFilter filter = new InfFilter(filterKey, filterValue);
        final InfTopic topic = referenceSource.getReferenceTopic("currency", filter);

        // Builds the result from the NAME and CURRENCY columns; apply stores only the CURRENCY
        // value.
        return new InfCurrency(topic.get("NAME"), topic.get("CURRENCY"));
    }
}
