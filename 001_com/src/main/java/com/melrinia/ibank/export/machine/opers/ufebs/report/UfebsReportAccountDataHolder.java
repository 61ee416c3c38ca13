/*
 * Accumulates account-state figures across several daily operation reports so that one report
 * covers the whole period. Each pushDailyAccountInfo call adds that day's header balances and
 * turnovers to running BigDecimal totals and collects cash-order operations per account.
 * UfebsReportWriter in the same package then reads the package-private fields directly. Every day
 * must be pushed before the report is written, because nothing is recalculated at write time.
 */
package com.melrinia.ibank.export.machine.opers.ufebs.report;

import com.melrinia.ibank.export.ExtractOperationCode;
import com.melrinia.ibank.export.machine.opers.OperationsReport;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Класс для кэширования данных о состоянии счетов -
 * отчет формируется не по дням, а за период - т.е. интегрально,
 * без разбивки по отдельным дням.
 */
public class UfebsReportAccountDataHolder {

    /**
     * Replaced on every push, so it holds the count passed with the last day.
     */
    int totalAccounts;
    /**
     * Counts only the operations kept in operationsToAccounts, summed across all pushes.
     */
    int opersCount;

    BigDecimal totalInBalance = BigDecimal.ZERO;
    BigDecimal totalOutBalance = BigDecimal.ZERO;
    BigDecimal totalCreditValue = BigDecimal.ZERO;
    BigDecimal totalDebetValue = BigDecimal.ZERO;
    BigDecimal totalOrderSum = BigDecimal.ZERO;

    /**
     * Overwritten by each push, so after several days it holds the BD of the last one pushed, not
     * the first.
     */
    Date reportDate;
    Date reportBuildTime;

    /**
     * TreeMap keeps the accounts in key order in the report. A second push for the same AC
     * appends to that account's list, so the list and the totals keep both days.
     */
    Map<String, List<SimpleOperationInfo>> operationsToAccounts = new TreeMap<String, List<SimpleOperationInfo>>();

    /**
     * Добавляет информацию по дню в отчет о состоянии счетов.
     */
    public void pushDailyAccountInfo(OperationsReport operationsReport, int totalAccountsCount, Date buildTime) {
        totalAccounts = totalAccountsCount;
        reportBuildTime = buildTime;
        Map<String, String> header = operationsReport.getHeader();
        try {
            // BD must be in dd.MM.yyyy form; a ParseException is rethrown unchecked, and since the
            // totals and order lists are touched only after this, a bad date leaves them unchanged
            // for that day.
            reportDate = new SimpleDateFormat("dd.MM.yyyy")
                    .parse(header.get("BD"));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        // new BigDecimal throws NullPointerException for a missing header key and
        // NumberFormatException for non-numeric text; a failure partway leaves the totals already
        // added in this call in place.
        totalInBalance = totalInBalance.add(new BigDecimal(header.get("IB")));
        totalOutBalance = totalOutBalance.add(new BigDecimal(header.get("OB")));
        totalCreditValue = totalCreditValue.add(new BigDecimal(header.get("CV")));
        totalDebetValue = totalDebetValue.add(new BigDecimal(header.get("DV")));

        List<SimpleOperationInfo> opers = new ArrayList<SimpleOperationInfo>();
        Iterator<Map<String, String>> opIt = operationsReport.getTopics();
        while (opIt.hasNext()) {
            Map<String, String> operation = opIt.next();
            String oc = operation.get("OC");
            // Only RUB cash payment declarations with OPER_TYPE exactly "1" are kept; for example,
            // two such operations of 100.00 and 50.00 add 150.00 to totalOrderSum and 2 to
            // opersCount.
            if (ExtractOperationCode.getOperationCode(oc, "RUB") == ExtractOperationCode.CASH_PAYMENT_DECLARATION
                    && "1".equals(operation.get("OPER_TYPE"))) {
                BigDecimal operSum = new BigDecimal(operation.get("OPER_AMOUNT"));
                opers.add(new SimpleOperationInfo(operation.get("ND"), operSum));
                totalOrderSum = totalOrderSum.add(operSum);
                opersCount++;
            }
        }
        // An account with no kept operations gets no map entry, so the report lists only accounts
        // that have orders.
        if (!opers.isEmpty()) {
            List<SimpleOperationInfo> existing = operationsToAccounts.get(header.get("AC"));
            if (existing != null) {
                existing.addAll(opers);
            } else {
                operationsToAccounts.put(header.get("AC"), opers);
            }
        }
    }

    public Date getReportDate() {
        return reportDate;
    }

    public Date getReportBuildTime() {
        return reportBuildTime;
    }

    /**
     * One kept order: its ND value as the order number and its OPER_AMOUNT as the sum.
     */
    static class SimpleOperationInfo {
        String orderNumber;
        BigDecimal orderSum;

        SimpleOperationInfo(String orderNumber, BigDecimal orderSum) {
            this.orderNumber = orderNumber;
            this.orderSum = orderSum;
        }
    }

}
