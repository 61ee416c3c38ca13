/*
 * Checks a payment or currency payment document against acceptor limits and returns each excess as
 * a LIMIT_EXCESS criterion. query creates a LimitCalculator over the session, then calls
 * checkLimits for the document's own kind and again for COMMON. For each limit period, a pass adds
 * the document amount to the value computeLimits returns for that period and compares the sum with
 * limits keyed by acceptor count. The amount and limit date are cached in fields on first use, so
 * both passes share them.
 */
package com.melrinia.ui;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;
import com.melrinia.sinker.accept_criterion.AcceptLimitType;
import com.melrinia.sinker.accept_criterion.LimitDocType;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.ServiceException;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Проверка документа на превышение лимитов */
public class LimitChecker implements ExportQuery
{   private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private LimitCalculator limitSource;
    private Date limitDate;
    private BigDecimal limitAmount;
    
    /**
     * Any other document type fails with ServiceException code 4 before the session is used.
     */
    public List query(DatabaseSession session, DocumentContent content) throws Exception
    {   if (!"doc/payment".equals(content.getType()) && 
                !"doc/currency_payment".equals(content.getType()))
            throw new ServiceException(4, 
                    "Unsupported document type: " + content.getType());

        ArrayList result = new ArrayList();
        limitSource = new LimitCalculator(session);

        checkLimits(DocumentKind.fromCode(content.getType()), content, result);
        checkLimits(DocumentKind.COMMON, content, result);      // общие
        
        Collections.sort(result, new ExpiryComparator());
        return Collections.unmodifiableList(result);
    }

    /** Проверить лимиты с лимитным типом документов type и добавить полученные ошибки
     * в список result. */
    private void checkLimits(DocumentKind type, DocumentContent content, List result)
        throws Exception
    {   Map limitTypeMap = limitSource.getAcceptorLimits(type);
        // A kind with no acceptor limits returns early, before any date parsing or currency
        // conversion.
        if (limitTypeMap.isEmpty())
            return;
            
        // Must run before computeLimits, because getLimitAmount is what fills limitDate.
        BigDecimal amount = getLimitAmount(content);
        // limitDate остаётся null, если сумма задана тегом LIMIT_CHECK_AMOUNT
        Map limitAmountMap = limitSource.computeLimits(type, limitDate, 
                limitTypeMap.keySet());
        
        for (Iterator types = limitTypeMap.keySet().iterator(); types.hasNext();)
        {   LimitPeriod period = (LimitPeriod) types.next();
            BigDecimal sum = ((BigDecimal) limitAmountMap.get(period)).add(amount);
            Map limitMap = (Map) limitTypeMap.get(period);
            // Counts are tried from 5 down to 1, and only the first exceeded limit is reported for
            // each period. Example: with limits {5: 1000, 3: 500} and a sum of 1200, the excess is
            // 200 at count 5, and count 3 is never checked.
            for (int accCount = 5; accCount > 0; accCount--)
            {   BigDecimal limit = (BigDecimal) limitMap.get(accCount); 
                // The limit is exceeded only when it is strictly below the sum; a sum equal to the
                // limit passes.
                if (limit != null &&  limit.compareTo(sum) < 0)
                {   Criterion err = new Criterion(CriterionType.LIMIT_EXCESS);
                    err.setExcessAmount(sum.subtract(limit));
                    err.setLimitType(AcceptLimitType.valueOf(period.getCode()));
                    err.setLimitDocType(LimitDocType.fromDocType(type.getCode()));
                    err.setAcceptorsCount(accCount);
                    result.add(err);
                    break;
                }
            }
        }
    }
    
    /** Получить дату, на которую проверяются лимиты: позднейшая из даты
     * документа и текущей даты, приведённая через {@link WorkingDays} */
    private Date getLimitDate(DocumentContent content) 
        throws ChainedException, ParseException 
    {   if (limitDate == null)
        {   Date d = dateFormat.parse(MetaResources.getText(content, "date"));
            // A document date in the past is replaced by today before being passed to
            // WorkingDays.nextWorkingDay.
            Date now = new Date();
            limitDate = WorkingDays.nextWorkingDay(d.after(now) ? d : now);
        }
        return limitDate;
    }
    
    /** Получить сумму платежа для проверки лимитов. Если тег LIMIT_CHECK_AMOUNT
     * задан, берём из него, если нет - сумму в рублях на дату проверки. */
    private BigDecimal getLimitAmount(DocumentContent content) 
        throws ParseException, ChainedException, ServiceException
    {   if (limitAmount == null)
        {   String limitAmountStr = MetaResources.getText(content, "LIMIT_CHECK_AMOUNT");
            // An explicit amount skips both date parsing and currency conversion.
            if (limitAmountStr != null)
                limitAmount = new BigDecimal(limitAmountStr);
            else
            {   BigDecimal amount = null;
                Date date = getLimitDate(content);
                amount = limitSource.convertToRubles(date, content);
                // A null conversion is reported as an error that names the document's currency.
                if (amount != null)
                    limitAmount = amount;
                else
                    throw new ServiceException(4, 
                            Messages.getMessage("CanNotGetAmountRur", 
                                    MetaResources.getText(content, "currency")));
            }
        }
        return limitAmount;
    }
}
