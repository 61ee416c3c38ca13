/*
 * Lists currency rates for a date range and an optional set of currencies, sorted and formatted as
 * rows under a header whose CT is "ref/currency_rates_list". load reads bDate, eDate and
 * CURRENCY_SELECTED into instance fields. buildCurrencyFilter then queries the main database for
 * UARate objects, and getCurrencyName looks up each currency's name among Reference records. The
 * dates and the filter live in shared fields while the loader reports itself reusable, and load is
 * synchronized so concurrent calls do not overwrite each other's values. Query failures become a
 * SinkerException with code 4.
 */
package com.melrinia.sinker;

import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.sinker.util.ArraySort;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.ServiceResponse;
import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.Reference;
import com.melrinia.sinker.core.UARate;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

class CurrencyRatesLoader implements DataLoader
{
    @Override
    public boolean isReusable()
    {
        return true;
    }

    @Override
    public synchronized ServiceResponse load(ServiceRequest3 request) throws SinkerException
    {
        ContentResult result = new ContentResult();
        result.rows = new Vector();
        String CT = new String("ref/currency_rates_list");

        String error = null;
        Properties params = request.params;
        beginDate = params.getProperty("bDate");
        endDate = params.getProperty("eDate");
        Calendar cal = Calendar.getInstance();
        // Midnight today is the default for a missing or unparseable bound, so with no dates given
        // only today's rates are selected.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        cal.set(Calendar.MILLISECOND,0);
        beginDate = normalizeDate(beginDate, cal.getTime());
        endDate = normalizeDate(endDate, cal.getTime());
        // Comma-separated currency codes; an empty value means no currency restriction.
        currencyFilter = params.getProperty("CURRENCY_SELECTED", "");
        try
        {
           SortableObjectSet rates = buildCurrencyFilter();
           result.header = new DefaultContent("");
           result.header.add("CT", CT);
           final int count = rates.size();
            // When no rates are found, the response still carries the header and an empty row
            // list.
            if(count != 0){
              final CurrencyRate[] data = new CurrencyRate[count];
               for(int c=0; c < count; c++){
                 data[c] = new CurrencyRate(this, (UARate) rates.getObject(c));
                 // The name is null unless the lookup finds exactly one reference.
                 data[c].currencyName = getCurrencyName(data[c].currency);
               }
               ArraySort.sort(data);
                for(int c=0;c < count;  c++){
                    final CurrencyRate rate = data[c];
                    DefaultContent row = new DefaultContent("");
                    row.set("CURRENCY_DATE", dateFormat.format(rate.currencyDate));
                    row.set("NAME", rate.currencyName);
                    row.set("CURRENCY", rate.currency);
                    row.set("NBU_RATE", rate.nbuRate);
                    // Missing or zero rates become "". BigDecimal.equals also compares scale, so
                    // only a zero with scale 1, such as 0.0, is blanked, while 0 or 0.00 is
                    // printed.
                    row.set("BUY_RATE", (  (rate.buyRate != null) && !rate.buyRate.equals(new BigDecimal("0.0"))) ? rate.buyRate.toString() : "");
                    row.set("SALE_RATE", (  (rate.saleRate != null) && !rate.saleRate.equals(new BigDecimal("0.0"))) ? rate.saleRate.toString() : "");
                    result.rows.addElement(row);
                }
           }
        }
        catch (DocSyncException ise)
        {
            Handler.writeLog("RatesLoader: " + Messages.getMessage("CurrencyRatesNotFound"), ise);
            throw new SinkerException(4, Messages.getMessage("CurrencyRatesNotFound"), ise);
        }
        return new ServiceResponse(request.uid, result, "list");
    }

    /**
     * Parsing with a ParsePosition returns null instead of throwing, and the parsed date is
     * reformatted. A single-digit day therefore comes back as two digits, and any text after a
     * valid date is ignored.
     */
    private String normalizeDate(String value, Date defaultDate)
    {
        if (value != null)
        {
            Date parsed = dateFormat.parse(value, new ParsePosition(0));
            if (parsed != null)
                return dateFormat.format(parsed);
        }
        return dateFormat.format(defaultDate);
    }

    /**
     * For "USD,EUR" this builds " && (currency=={0} || currency=={1})" and binds each code as a
     * query parameter rather than pasting it into the text.
     */
    private SortableObjectSet buildCurrencyFilter() throws DocSyncException
    {
        StringTokenizer tokenizer = new StringTokenizer(currencyFilter, ",");
        Vector currencies = new Vector();
        while (tokenizer.hasMoreTokens())
            currencies.addElement(tokenizer.nextToken());
        String queryString = "";
        if (!currencies.isEmpty())
        {
            queryString += " && (";
            for (int i = 0; i < currencies.size(); i++)
            {
                if (i > 0) queryString += " || ";
                queryString += "currency=={" + i + "}";
            }
            queryString += ")";
        }

        // Both bounds are inclusive and use the reformatted text from normalizeDate.
        ObjectQuery query = new ObjectQuery(UARate.class, "currencyDate >= '" + beginDate + "' && currencyDate <= '" + endDate + "' " + queryString);
        for (int i = 0; i < currencies.size(); i++)
            query.setParameter(i, (String) currencies.elementAt(i));
        return Handler.getMainDatabase().query(query);
    }

    public String getCurrencyName(String currency) throws SinkerException
    {
        try
        {
            // Matches references whose name is "currency" and whose content.1 equals the code,
            // then returns the field named "name" of the single match.
            ObjectQuery query = new ObjectQuery(Reference.class, "name==\"" + "currency" + "\" && content.1=={0}").setParameter(0, currency);
            SortableObjectSet result = Handler.getMainDatabase().query(query);
            if(result.size() != 1) return null;
            return (String)((Reference)result.getObject(0)).getFieldByName("name");
        }
        catch(DocSyncException ise)
        {
            Handler.writeLog("RatesLoader: " + Messages.getMessage("CurrencyInfoNotFound"), ise);
            throw new SinkerException(4, Messages.getMessage("CurrencyInfoNotFound"), ise);
        }
    }

    /**
     * Per-request state written by load and read by buildCurrencyFilter.
     */
    String beginDate;
    String endDate;
    String currencyFilter;

    /**
     * An instance formatter used by normalizeDate and for CURRENCY_DATE; it is only touched inside
     * the synchronized load.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
}
