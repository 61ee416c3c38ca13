/*
 * Computes inputs for limit checks: a payment's check date and rouble amount, and, per limit type,
 * the total of earlier payments in that type's calendar period. getLimitType2DocsSum sorts the
 * types, gives the empty-period type a zero sum and builds an aligned period for each remaining
 * type. It then loads documents once for the longest period and adds each document's check amount
 * to every period containing its check date. PeriodSumHolder carries each period's bounds and
 * running sum between these steps.
 */
package com.melrinia.sinker.limits;

import serial.CountersException;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.HolidaysCalendar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Методы по обработке лимитов
 */
public class LimitUtils {

    private LimitUtils() {

    }

    /**
     * Получение даты для поиска в логах и прочее для лимитов
     * @param content оба документа платежи
     * @return дата
     * @throws CountersException в случае ошибки
     */
    public static Date getLimitCheckDate(TypedContent content) throws CountersException {
        Date limitCheckDate = DateUtils.parseDate(content.getMetaValue("date"));
        Date now = new Date();
        if (!limitCheckDate.after(now)) {
            //первая операция будет сегодня
            limitCheckDate = now;
        }
        // Whichever date was chosen is passed through HolidaysCalendar.getClosestWorkDay.
        return HolidaysCalendar.getClosestWorkDay(limitCheckDate);
    }

    /**
     * Получение сумма в рублях для учета в проверке лимитов
     * @param limitCheckDate проверяемая дата (для расчета курса)
     * @param content оба документа платежи
     * @return сумма в рублях
     * @throws CountersException в случае ошибки
     * @throws SinkerException в случае ошибки
     */
    public static BigDecimal getAmountRub(Date limitCheckDate, TypedContent content)
            throws CountersException, SinkerException {
        BigDecimal amount = new BigDecimal(content.getMetaValue("amount"));
        String currency = content.getMetaValue("currency");
        // Rouble amounts are returned as parsed, unscaled; any other currency is converted at the
        // rate for the check date.
        if (!("RUR".equals(currency) || "RUB".equals(currency))) {
            Rate rate = Handler.getIbankDao().loadExistsRate(currency, limitCheckDate);
            // The per-unit rate is cbr divided by nominal to six places, and the product is
            // rounded to two. Example: cbr 12.3456 per 100 units gives 0.123456, and 1000 units
            // give 123.456, rounded half-up to 123.46.
            BigDecimal course = rate.cbr.divide(BigDecimal.valueOf(rate.nominal), 6, BigDecimal.ROUND_HALF_UP);
            if (course == null) {
                return null;
            }
            return amount.multiply(course).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        return amount;
    }

    private static PeriodSumHolder calculatePeriod(LimitPeriodType lpType, Date date) {
        Calendar cal = DateUtils.truncateDate(date);
        int field = lpType.getField();
        int length = lpType.getLength();
        // Aligns the field down to a multiple of the length. With zero-based months, May (4)
        // becomes April (3) for QUARTER and January (0) for HALFYEAR. EMPTY has length 0 and would
        // divide by zero here, so getLimitType2DocsSum drops it before periods are built.
        cal.set(field, cal.get(field) / length * length);
        // The fall-through is needed: YEAR also resets the month, and both YEAR and MONTH then set
        // day 1, so month-based periods start on the first of a month and a year on 1 January.
        switch (field) {
            case Calendar.YEAR:
                cal.set(Calendar.MONTH, 0);
            case Calendar.MONTH:
                cal.set(Calendar.DAY_OF_MONTH, 1);
            default:
                // DO NOTHING
        }
        Date bdate = new Date(cal.getTimeInMillis());
        // The end is the start plus the length and is exclusive; 15 May with QUARTER gives 1 April
        // to 1 July.
        cal.set(field, cal.get(field) + length);
        Date ldate = new Date(cal.getTimeInMillis());
        return new PeriodSumHolder(bdate, ldate);
    }

    public static <T extends ILimitType> List<T> sortLimits(Collection<T> limitTypes) {
        // Sorts a new list from shortest period to longest and leaves the argument untouched.
        List<T> limitTypeList = new ArrayList<>(limitTypes);
        Collections.sort(limitTypeList, new Comparator<T>() {
            @Override
            public int compare(T lt1, T lt2) {
                long mls1 = calcPeriodInMillis(lt1.getLimitPeriodType());
                long mls2 = calcPeriodInMillis(lt2.getLimitPeriodType());
                // Using the sign of the long difference avoids the overflow a cast to int could
                // cause.
                long diff = mls1 - mls2;
                if (diff == 0) {
                    return 0;
                }
                return diff > 0 ? 1 : -1;
            }

            // Measures a period as the millis reached by adding its length to the epoch instant,
            // so EMPTY gives 0 and longer periods give larger values.
            private long calcPeriodInMillis(LimitPeriodType lpType) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(0);
                int field = lpType.getField();
                cal.set(field, cal.get(field) + lpType.getLength());
                return cal.getTimeInMillis();
            }
        });
        return limitTypeList;
    }

    /**
     * Получение сумм по документам платежам для полей LimitType из лимитов
     * @param d дата, от (с округлением после rounding) которой учитываются исполненные ПП
     * @param limitTypes лимиты
     * @param docType оба документа платежи
     * @param dao для приема обеих оберток
     * @return сумма по всем ПП
     * @throws CountersException в случае ошибки
     */
    public static <T extends ILimitType> Map<T, BigDecimal> getLimitType2DocsSum(Date d,
            Collection<T> limitTypes, String docType, IJeevesDao dao) throws CountersException {
        Map<T, BigDecimal> limit2sum = new HashMap<>();
        List<T> unexecutedLimits = sortLimits(limitTypes);
        if (!unexecutedLimits.isEmpty()) {
            for (Iterator<T> iter = unexecutedLimits.iterator(); iter.hasNext();) {
                T next = iter.next();
                // The zero-length type needs no earlier documents, so it gets a zero sum and
                // leaves the list. The loop breaks right after remove, which keeps the iterator
                // from failing, so only the first such type is handled.
                if (next.getLimitPeriodType() == LimitPeriodType.EMPTY) {
                    limit2sum.put(next, BigDecimal.ZERO);
                    unexecutedLimits.remove(next);
                    break;
                }
            }
        }
        // When only the empty-period type was requested, no documents are queried.
        if (unexecutedLimits.isEmpty()) {
            return limit2sum;
        }

        Map<T, PeriodSumHolder> execCounts = prepareExecCountMap(unexecutedLimits, d);
        // All periods are aligned around the same date and the shorter ones nest in the longer (a
        // day in its month, a quarter in its half-year), so one query over the longest covers
        // every period.
        PeriodSumHolder psh = findLongestPeriod(execCounts.values());

        //получаю документы за самый длинный из периодов
        ContentMeta contentMeta = ContentConverter.getDocDef(docType);
        String fieldName = contentMeta.getFieldNameByMeta("LIMIT_CHECK_DATE");
        ContentField f = contentMeta.getField(fieldName);
        int fieldId = f.getId();
        // Compares the content value whose id is that of the field tagged LIMIT_CHECK_DATE against
        // a half-open range; {0} to {3} receive docType, the two bounds and the status array, in
        // that order.
        String query = "type == {0} && content." + fieldId + " >= {1} && content."
                + fieldId + " < {2} && status IN {3}";
        // Only documents in these eight statuses count toward executed sums.
        Integer[] statuses = Arrays.asList(Status.SUSPECT.intValue(), Status.READY.intValue(),
                Status.ON_EXECUTE.intValue(), Status.ACCEPTED.intValue(), Status.EXECUTED.intValue(),
                Status.IN_CATALOG.intValue(), Status.STATUS_1001.intValue(), Status.STATUS_1002.intValue())
                .toArray(new Integer[0]);
        List<PersistentDocument> docs = dao.listPersistentDocumentByQuery(query,
                docType, psh.bdate, psh.edate, statuses);
        for (PersistentDocument doc : docs) {
            TypedContent tc = ContentConverter.toTypedContent(docType, doc.content);
            // A document adds to each holder whose period contains its check date, so it may count
            // toward several limits.
            for (PeriodSumHolder periodSum : execCounts.values()) {
                addExecSum(tc, periodSum);
            }
        }

        for (T limitType : execCounts.keySet()) {
            limit2sum.put(limitType, execCounts.get(limitType).sum);
        }
        return limit2sum;
    }

    private static <T extends ILimitType> Map<T, PeriodSumHolder> prepareExecCountMap(
            Collection<T> limitTypes, Date date) {
        Map<T, PeriodSumHolder> result = new HashMap<>();
        for (T lt : limitTypes) {
            LimitPeriodType lpType = lt.getLimitPeriodType();
            result.put(lt, calculatePeriod(lpType, date));
        }
        return result;
    }

    /**
     * Keeps the first holder of greatest length, so ties keep the earlier one; an empty collection
     * yields null, which the caller avoids by returning early.
     */
    private static PeriodSumHolder findLongestPeriod(Collection<PeriodSumHolder> periodSums) {
        PeriodSumHolder psh = null;
        for (PeriodSumHolder pshTest : periodSums) {
            if (psh == null || pshTest.isLongerThan(psh)) {
                psh = pshTest;
            }
        }
        return psh;
    }

    /**
     * Расчитывает исполнение лимита из обертки платежа
     * @param tc обертка платежа
     * @param psh период и текущая сумма исполнения
     */
    private static void addExecSum(TypedContent tc, PeriodSumHolder psh) {
        Date permitDate = DateUtils.parseDate(tc.getMetaValue("limit_check_date"));
        // The check date must lie in the half-open range [bdate, edate); a missing or empty check
        // amount adds nothing.
        if (!psh.bdate.after(permitDate) && psh.edate.after(permitDate)) {
            String checkAmount = tc.getMetaValue("limit_check_amount");
            if (checkAmount != null && checkAmount.length() > 0) {
                psh.sum = psh.sum.add(new BigDecimal(checkAmount));
            }
        }
    }

    /**
     * Доп класс хранения сумм по периодам рассчитывания
     */
    static class PeriodSumHolder {
        private final Date bdate;
        private final Date edate;
        /**
         * Running total that starts at zero and is increased only by addExecSum.
         */
        private BigDecimal sum;

        private PeriodSumHolder(Date bdate, Date ldate) {
            this.bdate = bdate;
            this.edate = ldate;
            sum = BigDecimal.ZERO;
        }

        /**
         * Сравнение для выбора большего периода
         *
         * @param psh период для сравнения
         * @return длинее ли дата от начала до конца первого псх, чем второго
         */
        boolean isLongerThan(PeriodSumHolder psh) {

            return (edate.getTime() - bdate.getTime()) > (psh.edate.getTime() - psh.bdate.getTime());
        }
    }

}
