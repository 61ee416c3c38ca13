/*
 * Builds a read-only report of acceptance limits. invoke takes the DAO and the limit document type
 * from the request parameters, and getReportData loads limits and executed sums through
 * AcceptLimitControlLib and works out a remainder per type. invoke then turns the result into one
 * list row per AcceptLimitType. Remainders are chained across types in a fixed order, each capped
 * by the one before it, and for any document type other than COMMON the COMMON limits cap them
 * too. Any failure while loading is logged and rethrown as a SinkerException with code 4.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.accept_criterion.AcceptLimitControlLib;
import com.melrinia.sinker.accept_criterion.AcceptLimitType;
import com.melrinia.sinker.accept_criterion.LimitDocType;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.limits.LimitUtils;
import com.melrinia.sinker.services.impl.report.AcceptLimitResourceContainer;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class AcceptLimitsReportLoader implements RequestHandler {

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Response invoke(Request request) throws SinkerException {

        // The DAO is not created here; the caller supplies it under the "$client_dao" parameter
        // key.
        IJeevesDao dao = (IJeevesDao)request.param.get("$client_dao");
        LimitDocType docType = LimitDocType.fromDocType((String)request.param.get("LIMIT_DOC_TYPE"));
        AcceptLimitResourceContainer reportData = getReportData(dao, docType);
        Map<AcceptLimitType, BigDecimal> limits = reportData.getLimits();
        Map<AcceptLimitType, BigDecimal> facts = reportData.getFacts();
        Map<AcceptLimitType, BigDecimal> balance = reportData.getBalance();
        ListResponse list = new ListResponse();
        Map<String, String> header = new HashMap<String, String>();
        header.put("CT", "accept_limit_report");
        header.put("REPORT_DATE", DateUtils.formatDate(reportData.getReportDate()));
        List<Content> content = new ArrayList<Content>();
        NumberFormat format = NumberUtils.getFormat();
        // One row per enum value in declaration order, whether or not a limit exists; an absent
        // limit formats to an empty SUM_LIMIT cell.
        for(AcceptLimitType t : AcceptLimitType.values()) {
            Content row = new Content();
            row.put("ID", String.valueOf(t.getCode()));
            row.put("PERIOD", t.name().toUpperCase());
            BigDecimal sumLimit = limits.get(t);
            row.put("SUM_LIMIT", formatSum(format, sumLimit));
            // SINGLE_PAY rows carry only the limit; their fact, remainder and balance cells are
            // left blank.
            if(t != AcceptLimitType.SINGLE_PAY) {
                // A missing fact counts as nothing spent, so limit 1000 with no fact gives a
                // remainder of 1000.
                BigDecimal sumFact = facts.get(t) != null? facts.get(t) : BigDecimal.ZERO;
                row.put("SUM_FACT", formatSum(format, sumFact));
                row.put("SUM_REMAINS", formatSum(format,
                        getRemains(sumLimit, sumFact, null)));
                row.put("SUM_BALANCE", balance.get(t) != null? formatSum(format, balance.get(t)) : "");
            } else {
                row.put("SUM_FACT", "");
                row.put("SUM_REMAINS", "");
                row.put("SUM_BALANCE", "");
            }
            content.add(row);
        }
        list.setResponseType(ResponseType.list);
        list.setHeader(header);
        list.setContent(content);
        return new Response(request.uid, list, "list");
    }

    public AcceptLimitResourceContainer getReportData(IJeevesDao dao,
            LimitDocType docType) throws SinkerException {
        // One timestamp serves both the exec-sum queries and the report header, so both refer to
        // the same moment.
        Date reportDate = new Date();
        Map<AcceptLimitType, BigDecimal> limits = new HashMap<AcceptLimitType, BigDecimal>();
        Map<AcceptLimitType, BigDecimal> sums;
        Map<AcceptLimitType, BigDecimal> remains = new HashMap<AcceptLimitType, BigDecimal>();
        try {
            AcceptLimitControlLib lib = new AcceptLimitControlLib(dao);
            // The order matters because the loop below caps each type's remainder by the remainder
            // of the type before it.
            List<AcceptLimitType> sortedTypes = getDescSortedLimitTypesValues();
            Map<AcceptLimitType, Map<Integer, BigDecimal>> clientLimits =  lib.selectClientLimits(docType);
            sums = lib.selectClientExecSums(reportDate, sortedTypes, docType);
            Map<AcceptLimitType, Map<Integer, BigDecimal>> minimalLimits =  new HashMap<AcceptLimitType, Map<Integer, BigDecimal>>();
            Map<AcceptLimitType, BigDecimal> minimalSums =  new HashMap<AcceptLimitType, BigDecimal>();
            // For COMMON itself these two maps stay empty and are never read; for any other type
            // the COMMON figures add a second cap.
            if(docType != LimitDocType.COMMON) {
                minimalLimits = lib.selectClientLimits(LimitDocType.COMMON);
                minimalSums = lib.selectClientExecSums(reportDate, sortedTypes, LimitDocType.COMMON);
            }
            BigDecimal prevRemains = null;
            for(AcceptLimitType t : sortedTypes) {
                BigDecimal sumLimit = getLimit(clientLimits, t);
                limits.put(t, sumLimit);
                // Example: limit 1000, executed 300 and previous remainder 500 give min(700, 500)
                // = 500.
                BigDecimal remain = getRemains(sumLimit, sums.get(t), prevRemains);
                if(docType != LimitDocType.COMMON) {
                    BigDecimal minLimit = getLimit(minimalLimits, t);
                    // The tighter of the two remainders wins. For example, COMMON 2000 - 1800 =
                    // 200 against a doc-type remainder of 500 gives 200.
                    remain = getRemains(
                        minLimit, minimalSums.get(t), remain);
                }
                prevRemains = remain;
                remains.put(t, remain);
            }
        } catch (Exception e) {
            String errorMessage = Messages.get("AcceptLimitsReportError");
            Handler.writeLog("AcceptLimitsReportLoader: " + errorMessage, e);
            throw new SinkerException(4, errorMessage, e);
        }

        return new AcceptLimitResourceContainer(limits, sums, remains, reportDate);
    }

    /**
     * Returns limitSum minus execSumLimit when both are present, then the smaller of that and
     * prevLimit. With no limit, the previous cap passes through unchanged, and with neither the
     * result is null. The result goes negative when the executed sum exceeds the limit.
     */
    public BigDecimal getRemains(BigDecimal limitSum, BigDecimal execSumLimit, BigDecimal prevLimit) {
        BigDecimal result = limitSum;
        if(limitSum != null) {
            if(execSumLimit != null) result = limitSum.subtract(execSumLimit);
            if(prevLimit != null) result = result.min(prevLimit);
        } else {
            result = prevLimit;
        }
        return result;
    }

    public String formatSum(NumberFormat format, BigDecimal sum) {
        // Null becomes an empty string, so absent amounts render as blank cells.
        return (sum != null)? format.format(sum) : "";
    }

    /**
     * Picks the amount stored under the smallest integer key, e.g. {5: 100, 2: 300} gives 300.
     * Returns null when the type is absent or its map is empty.
     */
    private BigDecimal getLimit(Map<AcceptLimitType, Map<Integer, BigDecimal>> docLimits, AcceptLimitType type) {
        BigDecimal resultLimit = null;
        Map<Integer, BigDecimal> timeLimits;
        if((timeLimits = docLimits.get(type)) != null && !timeLimits.isEmpty()) {
            TreeSet<Integer> keys = new TreeSet<Integer>(timeLimits.keySet());
            resultLimit = timeLimits.get(keys.first());
        }
        return resultLimit;
    }

    private List<AcceptLimitType> getDescSortedLimitTypesValues() {
        List<AcceptLimitType> types = LimitUtils.sortLimits(Arrays.asList(AcceptLimitType.values()));
        Collections.reverse(types);
        return types;
    }
}
