/*
 * A predicate that accepts every date while recording, in the public maxDate field, the latest
 * date strictly before fromDate. With a null fromDate nothing is recorded. toString renders the
 * rule as "select max(date)" text using the loader's date format.
 */
package com.melrinia.sinker;

import com.melrinia.util.Predicate;

import java.util.Date;

/**
 *
 * Предикат для извлечения максимальной даты проводки операции, предшествующей заданной дате
 */
class MaxDateAfterFilter implements Predicate {
    private Date fromDate;
    public Date maxDate;
    final CardExtractLoader loader;

    public MaxDateAfterFilter(CardExtractLoader loader, Date fromDate) {
        this.loader = loader;
        this.fromDate = fromDate;
    }

    @Override
    public boolean matches(Object obj) {
        // Every path returns true, so only the update to maxDate tells dates apart. With fromDate
        // on the 10th, dates on the 3rd and 7th leave maxDate on the 7th, and the 12th is skipped.
        Date cureent = ((Date)obj);
        if (fromDate == null)
            return true;
        if (cureent.getTime() >= fromDate.getTime())
            return true;
        if (maxDate == null || maxDate.getTime() < cureent.getTime())
            maxDate = cureent;
        return true;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(" {select max(date)");
        if (fromDate != null)
            sb.append(" where date<").append(CardExtractLoader.dateFormat.format(fromDate));
        sb.append('}');
        return sb.toString();
    }

}
