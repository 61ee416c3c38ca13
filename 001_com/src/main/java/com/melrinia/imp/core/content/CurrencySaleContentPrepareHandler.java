/*
 * Fills a currency sale document during the prepare-content phase. It copies the client's OKPO,
 * INN and address into CLN_* fields and derives SUM_KIND from which of SALE_SUM and RECEIVED_SUM
 * are filled. When the rate_kind reference marks the rate kind as special for this document type,
 * it resolves a RUB-to-SALE_CURRENCY rate and computes whichever of the two sums is missing. The
 * rate comes from SALE_RATE when given, otherwise from the client bank's rate for DATE_DOC. The
 * commission corrector runs last on every call, whatever happened above.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IRateSource;
import com.melrinia.imp.core.source.IReferenceSource;

import java.math.BigDecimal;
import java.math.RoundingMode;

import static com.melrinia.imp.core.phase.PrepareContentPhase.PREPARE_CONTENT_PHASE;
import static com.melrinia.imp.core.utils.ClientFieldKey.ADDRESS;
import static com.melrinia.imp.core.utils.ClientFieldKey.INN;
import static com.melrinia.imp.core.utils.ClientFieldKey.OKPO;
import static com.melrinia.imp.core.utils.ImportUtils.isEmpty;
import static com.melrinia.imp.core.utils.ImportUtils.parseDate;

@Bean
public class CurrencySaleContentPrepareHandler {

    @Phase(PREPARE_CONTENT_PHASE)
    public void prepareContent(
            @Inject ImportDocument document,
            @Inject IClientSource client,
            @Inject IRateSource rateSource,
            @Inject IReferenceSource reference,
            @Inject CommissionCurrencyCorrector commissionCorrector) {

        document.put("CLN_OKPO", client.getClientField(OKPO));
        document.put("CLN_INN", client.getClientField(INN));
        document.put("CLN_ADDR", client.getClientField(ADDRESS));

        // receivedSum holds SALE_SUM and sentSum holds RECEIVED_SUM; the fill-in checks below are
        // all read through these two variables.
        String receivedSum = document.get("SALE_SUM");
        String sentSum = document.get("RECEIVED_SUM");

        // Both presence flags are taken before any sum is filled in, so SUM_KIND reflects the sums
        // as imported.
        document.put("SUM_KIND", getSumKind(document.get("SUM_KIND"),
                !isEmpty(receivedSum), !isEmpty(sentSum)));

        InfRate rate;
        String rateKind;
        // The assignment inside the condition reads SALE_RATE_KIND once; when it is blank, no rate
        // lookup or sum calculation happens.
        if (!isEmpty(rateKind = document.get("SALE_RATE_KIND")) &&
                hasSpecialRate(document.getDocType(), rateKind, reference)) {
            String rateValue = document.get("SALE_RATE");
            String dateValue = document.get("DATE_DOC");
            String from = "RUB";
            String to = document.get("SALE_CURRENCY");

            if (!isEmpty(rateValue)) {
                // A rate typed into the document is used as is, with both nominals set to 1 and
                // dated from DATE_DOC.
                rate = new InfRate(parseDate(dateValue), new BigDecimal(rateValue),
                        from, to, 1, 1);
            } else {
                rate = rateSource.getBankRate(document.get("CLN_BNK_NAME"), from, to, dateValue);
            }

            // When no rate is found, SALE_RATE and both sums stay untouched.
            if (rate != null) {
                if (isEmpty(rateValue)) {
                    document.put("SALE_RATE", rate.getRate().toString());
                }

                String mode = client.getClientProperty("currency_exchange.approximation.mode");

                // A sum is recalculated only when exactly one of the two is present; with both or
                // neither, nothing changes. Example: RECEIVED_SUM 1000 at rate 3 with nominal 1
                // gives SALE_SUM 333.34 by default, or 333.33 in math mode.
                if (!isEmpty(sentSum) && isEmpty(receivedSum)) {
                    document.put("SALE_SUM", calculateSum(sentSum, 1, rate, mode));
                }

                // Example: SALE_SUM 33.335 at rate 1 with nominal 1 gives RECEIVED_SUM 33.33 by
                // default, or 33.34 in math mode.
                if (isEmpty(sentSum) && !isEmpty(receivedSum)) {
                    document.put("RECEIVED_SUM", calculateSum(receivedSum, 0, rate, mode));
                }
            }
        }

        commissionCorrector.apply("COMMISSION_ACCOUNT", "COMMISSION_SUM",
                "COMMISSION_CURRENCY", "COMMISSION_KIND");
    }

    /**
     * Returns "1" or "0". When exactly one flag is true, the result follows hasReceivedSum alone.
     * When both or neither are true, an incoming "1" is kept and anything else becomes "0".
     * Example: flags true and false give "0" whatever was imported.
     */
    private String getSumKind(String sumKind, boolean hasSalesSum, boolean hasReceivedSum) {
        boolean sumEquals;
        if (sumEquals = (hasSalesSum ^ hasReceivedSum)) {
            sumEquals = hasReceivedSum;
        } else {
            sumEquals = "1".equals(sumKind);
        }
        return sumEquals ? "1" : "0";
    }

    /**
     * Mode 1 takes the divide-then-multiply path and any other value the multiply-then-divide
     * path. A sum string that BigDecimal cannot parse yields null, and that null is what gets
     * stored into the document field.
     */
    private String calculateSum(String sum, int mode, InfRate rate, String approximationMode) {
        try {
            if (mode == 1) {
                return calculateOriginalSum(new BigDecimal(sum), rate.getRate(),
                        new BigDecimal(rate.getNominalTo()), approximationMode).toString();
            }
            return calculateDerivedSum(new BigDecimal(sum), rate.getRate(),
                    new BigDecimal(rate.getNominalTo()), approximationMode).toString();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private BigDecimal calculateDerivedSum(BigDecimal numerator, BigDecimal from, BigDecimal to,
                                           String mode) {
        return numerator.multiply(from).divide(to, 2, getOnSumRoundingMode(mode));
    }

    private BigDecimal calculateOriginalSum(BigDecimal numerator, BigDecimal from, BigDecimal to,
                                            String mode) {
        RoundingMode actualMode = getAtRateRoundingMode(mode);

        // The quotient is rounded to two places before it is multiplied by nominalTo, so the
        // nominal scales the already-rounded value.
        return numerator.divide(from, 2, actualMode).multiply(to).setScale(2, actualMode);
    }

    /**
     * Only the exact string "math" selects HALF_UP; null or any other value truncates toward zero.
     */
    private RoundingMode getOnSumRoundingMode(String value) {
        return "math".equals(value) ? RoundingMode.HALF_UP : RoundingMode.DOWN;
    }

    /**
     * Only "math" selects HALF_UP; anything else rounds away from zero, the opposite direction to
     * the default in getOnSumRoundingMode.
     */
    private RoundingMode getAtRateRoundingMode(String value) {
        return "math".equals(value) ? RoundingMode.HALF_UP : RoundingMode.UP;
    }

    /**
     * Reads SPECIAL_RATE from the rate_kind topic matched on both RATE_KIND and DOC_TYPE; only the
     * string "1" counts as special.
     */
    private boolean hasSpecialRate(String docType, String rateKind, IReferenceSource reference) {
        InfFilter filter = new InfFilter("RATE_KIND", rateKind);
        filter.put("DOC_TYPE", docType);
        return "1".equals(reference.getReferenceTopicField("rate_kind", filter, "SPECIAL_RATE"));
    }

}
