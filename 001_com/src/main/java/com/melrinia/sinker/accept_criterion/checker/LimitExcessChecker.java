package com.melrinia.sinker.accept_criterion.checker;

import serial.CountersException;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.accept_criterion.AcceptLimitControlLib;
import com.melrinia.sinker.accept_criterion.AcceptLimitType;
import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;
import com.melrinia.sinker.accept_criterion.ICriterionChecker;
import com.melrinia.sinker.accept_criterion.LimitDocType;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.limits.LimitPeriodType;
import com.melrinia.sinker.limits.LimitUtils;
import com.melrinia.sinker.util.Messages;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Класс для контроля превышения лимитов (штатных и до подписи с различным количеством
 * подписантов) при принятии документов на проведение.
 */
public class LimitExcessChecker implements ICriterionChecker {

    /**
     * Cached per instance on first use, so one instance must not be reused for another document.
     */
    private Date limitCheckDate;
    private BigDecimal limitCheckAmount;
    private AcceptLimitControlLib limitLib;

    @Override
    public List<Criterion> checkContent(IJeevesDao dao, TypedContent content) throws Exception {
    	
    	// Only these two document types have limit handling; others are rejected with error code
    	// 4.
    	if (!("doc/payment".equals(content.getType()) || "doc/currency_payment".equals(content.getType())))
    		throw new SinkerException(4, "Unsupported document type: " + content.getType());

        List<Criterion> criterions = new ArrayList<Criterion>();
        limitLib = new AcceptLimitControlLib(dao);
        // Specific limits are checked before common ones; both append to the same list before
        // sorting.
        checkLimits(LimitDocType.fromDocType(content.getType()), content, criterions);//проверяем частные лимиты
        checkLimits(LimitDocType.COMMON, content, criterions);//проверяем общие лимиты
        Collections.sort(criterions, new LimitCriterionSorter());//сортируем полученные критерии 
        return Collections.unmodifiableList(criterions);
    }

    private void checkLimits(LimitDocType limitDocType, TypedContent content,
                             List<Criterion> criterions) throws Exception {
        Map<AcceptLimitType, Map<Integer, BigDecimal>> clientLimits = limitLib.selectClientLimits(limitDocType);

        // Without limits for this document type, the amount and executed sums are never looked up.
        if (clientLimits.isEmpty()) return;//не созданы лимиты для данного типа документов

        //значение проверяемой на превышение суммы (в рублях)
        BigDecimal amountToCheck = detectLimitCheckAmount(content);

        //суммы документов, прошедших контроль лимитов
        Map<AcceptLimitType, BigDecimal> objSums = limitLib.selectClientExecSums(detectLimitCheckDate(content),
                clientLimits.keySet(), limitDocType);

        for (AcceptLimitType limitType : clientLimits.keySet()) {//для всех возможных типов (периодов) лимитов
        	
        	//сумма РДВ, прошедших проверку лимита, + сумма проверяемого РДВ (в рублях)
            BigDecimal execSum = objSums.get(limitType).add(amountToCheck); 
            
            //установленные значения лимитов для данного ограничения
            Map<Integer, BigDecimal> limitValues = clientLimits.get(limitType); 
            
            // Signer counts 5 down to 1; only the first exceeded limit per period is reported.
            // E.g. limits {5:1000, 2:500} with sum 1200 give one criterion with 5 signers and
            // excess 200.
            for (int i = 5; i > 0; i--) {//идем от максимального количества подписантов к минимальному
                BigDecimal limitValue = limitValues.get(i);
                // Equal to the limit is not an excess.
                if (limitValue != null && limitValue.compareTo(execSum) < 0) {//значение лимита ограничено и превышено
                    Criterion criterion = new Criterion(CriterionType.LIMIT_EXCESS);
                    criterion.setExcessAmount(execSum.subtract(limitValue));
                    criterion.setLimitType(limitType);
                    criterion.setLimitDocType(limitDocType);
                    criterion.setAcceptorsCount(i);
                    criterions.add(criterion);
                    break;//найден превышенный лимит - дальше не идем
                }
            }
        }
    }

    //"Моя" дата для проверки лимита - на нее ориентируемся при подсчете
    // уже проведенных документов
    private Date detectLimitCheckDate(TypedContent content) throws CountersException {
        if (limitCheckDate == null) {
            limitCheckDate = LimitUtils.getLimitCheckDate(content);
        }
        return limitCheckDate;
    }

    //возвращает значение суммы в рублях, рассматриваемой для проверки превышения лимитов для конкретного
    //РДВ
    private BigDecimal detectLimitCheckAmount(TypedContent content)
            throws ParseException, CountersException, SinkerException {
        if (limitCheckAmount == null) {
            //для начала посмотрим - а не установлено ли значение LIMIT_CHECK_AMOUNT в мета-атрибутах
            String metaValue = content.getMetaValue("LIMIT_CHECK_AMOUNT");
            if (metaValue != null) {//LIMIT_CHECK_AMOUNT уже откуда-то известно, и мы его можем не вычислять по-новой
                this.limitCheckAmount = new BigDecimal(metaValue);
            } else {//вычисляется значение LIMIT_CHECK_AMOUNT
                // Converted to roubles as of the limit check date, which is therefore fixed before
                // the amount.
                limitCheckAmount = LimitUtils.getAmountRub(detectLimitCheckDate(content), content);
                if (limitCheckAmount == null)
                    throw new SinkerException(4, Messages.get("CanNotGetAmountRub", content.getMetaValue("currency")));
            }
        }
        return limitCheckAmount;
    }


    /**
     * Сортировка полученных критериев по длительности периода лимита ({@link com.melrinia.sinker.limits.LimitPeriodType}),
     * от самого короткого периода к самому длинному.
     */
    static class LimitCriterionSorter implements Comparator<Criterion>{

        /**
         * Orders criteria by the period length measured from epoch 0; e.g. a day period gives
         * 86400000 ms, which sorts before a month.
         */
        private LimitCriterionSorter() {}

        @Override
        public int compare(Criterion o1, Criterion o2) {
            AcceptLimitType type1 = o1.getLimitType();
            AcceptLimitType type2 = o2.getLimitType();
            // Compared by sign rather than cast, so large millisecond differences cannot overflow
            // an int.
            long millis = calcPeriodInMillis(type1) - calcPeriodInMillis(type2);
            if (millis == 0) return 0;
            return millis > 0 ? 1 : -1;
        }

        private long calcPeriodInMillis(AcceptLimitType limitType) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(0);
            LimitPeriodType limitPeriodType = limitType.getLimitPeriodType();
            int field = limitPeriodType.getField();
            calendar.set(field, calendar.get(field) + limitPeriodType.getLength());
            return calendar.getTimeInMillis();
        }
    }
}
