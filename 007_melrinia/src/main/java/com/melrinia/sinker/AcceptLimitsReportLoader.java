/*
 * Builds an acceptance-limits report for one document kind, with one row per limit period.
 * LimitCalculator supplies the configured limits and the consumed amounts ("facts"). For any kind
 * other than COMMON, the COMMON limits and facts are loaded too and also constrain the balance.
 * Periods are walked in ExpiryComparator order while a running balance is carried forward. The
 * rows are then emitted in enum declaration order. Any failure during calculation is logged and
 * rethrown as ServiceException code 4.
 */
package com.melrinia.sinker;

import com.melrinia.ui.LimitPeriod;
import com.melrinia.ui.LimitCalculator;
import com.melrinia.util.DatabaseSession;
import com.melrinia.service.Response;
import com.melrinia.ui.EncodedText;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.Messages;
import com.melrinia.ui.DocumentKind;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

public class AcceptLimitsReportLoader implements RequestHandler {
    /**
     * REPORT_DATE pattern: two-digit day, two-digit month and four-digit year, separated by dots.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    private static final DecimalFormat sumFormat;

    static {
        // Sums always use '.' as the decimal separator, have no grouping and show at least one
        // integer and two fraction digits, so 1234.5 prints as "1234.50" and 0.5 as "0.50".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        sumFormat = new DecimalFormat();
        sumFormat.setDecimalFormatSymbols(symbols);
        sumFormat.setMinimumFractionDigits(2);
        sumFormat.setMinimumIntegerDigits(1);
        sumFormat.setGroupingUsed(false);
    }


    public boolean usesClientDb() {
        return true;
    }

    /**
     * All calculation happens before any output is built, so a failure yields an exception rather
     * than a partial report.
     */
    public Response handle(ServiceRequest serviceRequest) throws ServiceException {
        DatabaseSession session = (DatabaseSession) serviceRequest.parameters.get("$client_db");
        DocumentKind docKind = DocumentKind.fromCode((String) serviceRequest.parameters.get("LIMIT_DOC_TYPE"));

        // One timestamp drives both computeLimits calls and REPORT_DATE, so facts and header refer
        // to the same moment.
        final Date reportDate = new Date();
        Map<LimitPeriod, BigDecimal> limits = new HashMap<LimitPeriod, BigDecimal>();
        Map<LimitPeriod, BigDecimal> balances = new HashMap<LimitPeriod, BigDecimal>();
        Map<LimitPeriod, BigDecimal> facts;

        try {
            final LimitCalculator limitCalculator = new LimitCalculator(session);
            final Map<LimitPeriod, Map<Date, BigDecimal>> docLimits = limitCalculator.getAcceptorLimits(docKind);
            facts = limitCalculator.computeLimits(docKind, reportDate, Arrays.asList(LimitPeriod.values()));
            Map<LimitPeriod, Map<Date, BigDecimal>> docCommonLimits = new HashMap<LimitPeriod, Map<Date, BigDecimal>>();
            Map<LimitPeriod, BigDecimal> commonFacts = new HashMap<LimitPeriod, BigDecimal>();

            // For COMMON the two maps stay empty, which makes getLimit and commonFacts.get return
            // null for every period.
            if (docKind != DocumentKind.COMMON) {
                docCommonLimits = limitCalculator.getAcceptorLimits(DocumentKind.COMMON);
                commonFacts = limitCalculator.computeLimits(DocumentKind.COMMON, reportDate, Arrays.asList(LimitPeriod.values()));
            }

            // values() returns a fresh array, so sorting this fixed-size list is allowed and
            // leaves the enum untouched.
            List<LimitPeriod> periods = Arrays.asList(LimitPeriod.values());
            Collections.sort(periods, new ExpiryComparator(this));

            // Running minimum carried across sorted periods. Example: A has limit 1000 and fact
            // 300, giving 700. B has limit 5000 and fact 4500, giving min(500, 700) = 500. A
            // COMMON limit of 600 with fact 200 then gives min(400, 500) = 400.
            BigDecimal limitBalance = null;

            for (LimitPeriod period : periods) {
                final BigDecimal limit = getLimit(docLimits, period);
                limits.put(period, limit);

                limitBalance = calcBalance(limit, facts.get(period), limitBalance);

                if (docKind != DocumentKind.COMMON) {
                    final BigDecimal commonLimit = getLimit(docCommonLimits, period);
                    limitBalance = calcBalance(commonLimit, commonFacts.get(period), limitBalance);
                }

                // Stays null until some period (or COMMON) has a limit.
                balances.put(period, limitBalance);
            }
        } catch (Exception e) {
            String reason = Messages.getMessage("AcceptLimitsReportError");
            SinkerServer.logError("AcceptLimitsReportLoader: " + reason, e);
            throw new ServiceException(4, reason, e);
        }

        BudgetOperationBundle content = new BudgetOperationBundle();
        content.parameters = new EncodedText("accept_limit_report");
        content.parameters.putField("CT", content.parameters.getType());
        content.parameters.putField("REPORT_DATE", dateFormat.format(reportDate));
        content.operations = new Vector();

        // Rows follow enum order, not the sorted order used for balances.
        for (LimitPeriod period : LimitPeriod.values()) {
            EncodedText doc = new EncodedText();
            doc.putField("ID", String.valueOf(period.getCode()));
            doc.putField("PERIOD", period.name().toUpperCase());
            final BigDecimal limit = limits.get(period);
            doc.putField("SUM_LIMIT", formatSum(limit));

            // SINGLE_PAY reports only its limit; the other sum fields are left blank.
            if (period != LimitPeriod.SINGLE_PAY) {
                // A missing fact counts as zero, so SUM_REMAINS equals the limit.
                final BigDecimal fact = facts.get(period) != null ? facts.get(period) : BigDecimal.ZERO;
                doc.putField("SUM_FACT", formatSum(fact));
                // Null balance argument makes this plain limit minus fact for this kind alone,
                // ignoring COMMON and other periods; a null limit gives "".
                doc.putField("SUM_REMAINS", formatSum(calcBalance(limit, fact, null)));
                doc.putField("SUM_BALANCE", balances.get(period) != null ? formatSum(balances.get(period)) : "");
            } else {
                doc.putField("SUM_FACT", "");
                doc.putField("SUM_REMAINS", "");
                doc.putField("SUM_BALANCE", "");
            }

            content.operations.add(doc);
        }

        return new Response(serviceRequest.queryName, content, "list");
    }

    /**
     * A null limit leaves the carried balance unchanged, and a null fact means nothing has been
     * used yet. Otherwise it returns the smaller of (limit − fact) and balance. Example: limit
     * 100, fact 30, balance 50 gives 50. The result may be negative.
     */
    private BigDecimal calcBalance(final BigDecimal limit, final BigDecimal fact, BigDecimal balance) {
        if (limit != null) {
            BigDecimal limitBalance = limit;
            if (fact != null) {
                limitBalance = limit.subtract(fact);
            }
            return balance != null ? limitBalance.min(balance) : limitBalance;
        } else {
            return balance;
        }
    }

    private String formatSum(final BigDecimal fact) {
        return fact != null ? sumFormat.format(fact) : "";
    }

    /**
     * Returns the value stored under the earliest date key, taken by TreeSet natural ordering, so
     * keys d1 < d2 yield the d1 value. It returns null when the period is absent or its map is
     * empty.
     */
    private BigDecimal getLimit(final Map<LimitPeriod, Map<Date, BigDecimal>> limits, final LimitPeriod period) {
        final Map<Date, BigDecimal> docLimit = limits.get(period);
        return (docLimit == null || docLimit.isEmpty()) ? null : docLimit.get(new TreeSet<Date>(docLimit.keySet()).first());
    }
}
