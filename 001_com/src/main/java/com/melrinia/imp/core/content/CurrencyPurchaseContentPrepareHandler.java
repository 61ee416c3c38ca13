/*
 * Prepares a currency purchase. It copies the client's OKPO, INN and address, and normalizes
 * SUM_KIND. When the purchase rate kind is marked special in the rate_kind reference, it also
 * completes a missing rate and the missing one of the two sums. The rate is the document's
 * PURCHASE_RATE if given, otherwise the bank rate of the purchase currency against RUB on the
 * document date. Finally, the shared corrector normalizes the commission fields, whatever happened
 * above.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IRateSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ClientFieldKey;
import com.melrinia.imp.core.utils.ImportUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

@Bean
public class CurrencyPurchaseContentPrepareHandler {

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject ImportDocument documentProperties,
                               @Inject IClientSource clientSource,
                               @Inject IRateSource rateSource,
                               @Inject IReferenceSource referenceSource,
                               @Inject CommissionCurrencyCorrector commissionCurrencyCorrector) {

        documentProperties.put("CLN_OKPO", clientSource.getClientField(ClientFieldKey.OKPO));

        documentProperties.put("CLN_INN", clientSource.getClientField(ClientFieldKey.INN));

        documentProperties.put("CLN_ADDR", clientSource.getClientField(ClientFieldKey.ADDRESS));

        String saleSum = documentProperties.get("SALE_SUM");
        String purchaseSum = documentProperties.get("PURCHASE_SUM");
        String sumKind = documentProperties.get("SUM_KIND");
        // SUM_KIND is recomputed from which sums are filled, and the imported value only breaks
        // ties; see getSumKind.
        documentProperties.put("SUM_KIND", getSumKind(sumKind, !ImportUtils.isEmpty(saleSum), !ImportUtils.isEmpty(purchaseSum)));

        String specificRateKey = documentProperties.get("PURCHASE_RATE_KIND");
        if (!ImportUtils.isEmpty(specificRateKey) && hasSpecialRate(documentProperties.getDocType(), specificRateKey, referenceSource)) {

            String purchaseRate = documentProperties.get("PURCHASE_RATE");
            String dateDocS = documentProperties.get("DATE_DOC");
            String purchaseCurrency = documentProperties.get("PURCHASE_CURRENCY");
            // The sale side is fixed to RUB for both an entered rate and a bank rate.
            String saleCurrency = "RUB";

            final InfRate rate;
            if (!ImportUtils.isEmpty(purchaseRate)) {
                // An entered rate gets a nominal of 1, so the sums are computed per single unit of
                // the purchase currency.
                rate = new InfRate(
                        ImportUtils.parseDate(dateDocS),
                        new BigDecimal(purchaseRate),
                        purchaseCurrency,
                        saleCurrency, 1, 1);
            } else {
                // курс не указан - берём курс банка
                String bankCode = documentProperties.get("CLN_BNK_NAME");
                // CLN_BNK_NAME is passed as the bank code. A null result skips all sum
                // calculation, but the commission step still runs.
                InfRate bankRate = rateSource.getBankRate(bankCode, purchaseCurrency, saleCurrency, dateDocS);
                rate = bankRate;
            }

            if (rate != null) {

                // PURCHASE_RATE is written back only when the rate came from the bank.
                if (ImportUtils.isEmpty(purchaseRate)) {
                    documentProperties.put("PURCHASE_RATE", rate.getRate().toString());
                }

                final String onSum = clientSource.getClientProperty("currency_exchange.approximation.mode");

                // Only one missing sum is filled. A known purchase sum gives SALE_SUM by
                // multiplying (calcType 0), and a known sale sum gives PURCHASE_SUM by dividing
                // (calcType 1). With both sums or neither filled, nothing changes.
                if (!ImportUtils.isEmpty(purchaseSum) && ImportUtils.isEmpty(saleSum)) {
                    documentProperties.put("SALE_SUM", calculateSum(purchaseSum, 0, rate, onSum));
                }

                if (ImportUtils.isEmpty(purchaseSum) && !ImportUtils.isEmpty(saleSum)) {
                    documentProperties.put("PURCHASE_SUM", calculateSum(saleSum, 1, rate, onSum));
                }
            }
        }

        commissionCurrencyCorrector.apply("COMMISSION_ACCOUNT",
                "COMMISSION_SUM",
                "COMMISSION_CURRENCY",
                "COMMISSION_KIND");
    }

    private String getSumKind(String sumKindValue, boolean has40, boolean has42) {

        // When exactly one sum is filled, it decides the kind: only SALE_SUM gives "1", and only
        // PURCHASE_SUM gives "0". With both or neither filled, an imported "1" stays "1" and
        // anything else becomes "0".
        final boolean isSaleSum = has40 ^ has42 ? has40 : "1".equals(sumKindValue);

        return isSaleSum ? "1" : "0";
    }

    private String calculateSum(String sourceValue, int calcType, InfRate rate, String approximation) {

        try {
            // A non-numeric source sum makes new BigDecimal throw NumberFormatException, and the
            // target sum is then written as null.
            return calcType == 1
                    ? calculateOriginalSum(new BigDecimal(sourceValue), rate.getRate(), new BigDecimal(rate.getNominalFrom()), approximation).toString()
                    : calculateDerivedSum(new BigDecimal(sourceValue), rate.getRate(), new BigDecimal(rate.getNominalFrom()), approximation).toString();
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private BigDecimal calculateDerivedSum(BigDecimal originalSum, BigDecimal sumCurrencyRate, BigDecimal nominal, String approximationMode) {
        // Example: 10.001 at rate 1 with nominal 1 gives 10.00 in "math" mode, but 10.01 with
        // rounding UP.
        return originalSum.multiply(sumCurrencyRate).divide(nominal, 2, getOnSumRoundingMode(approximationMode));
    }

    private BigDecimal calculateOriginalSum(BigDecimal derivedSum, BigDecimal sumCurrencyRate, BigDecimal nominal,
                                            String approximationMode) {

        final RoundingMode rounding = getAtRateRoundingMode(approximationMode);

        // Divides and rounds to two places, then multiplies by the nominal and rounds again. For
        // example, 200 at rate 3 gives 66.66 with DOWN and 66.67 with HALF_UP.
        return derivedSum.divide(sumCurrencyRate, 2, rounding).multiply(nominal).setScale(2, rounding);
    }

    /**
     * The "math" mode rounds half up. Any other value, including no value, rounds multiplied sums
     * away from zero.
     */
    private RoundingMode getOnSumRoundingMode(String approximation) {
        return "math".equals(approximation)
                ? RoundingMode.HALF_UP
                : RoundingMode.UP;
    }

    /**
     * Outside "math" mode, sums derived by division are truncated toward zero.
     */
    private RoundingMode getAtRateRoundingMode(String approximation) {
        return "math".equals(approximation)
                ? RoundingMode.HALF_UP
                : RoundingMode.DOWN;
    }

    private boolean hasSpecialRate(String docType, String rateKeyCode, IReferenceSource referenceSource) {
        InfFilter filterMeta = new InfFilter("RATE_KIND", rateKeyCode);
        filterMeta.put("DOC_TYPE", docType);

        // The filter combines the rate kind with the document type, and only the exact value "1"
        // in SPECIAL_RATE counts as special.
        String val = referenceSource.getReferenceTopicField("rate_kind", filterMeta, "SPECIAL_RATE");
        return "1".equals(val);
    }
}
