/*
 * Loads the acquiring operations of one terminal within an optional date range, sorts them, and
 * turns each one into a numbered row. buildFilter turns the filter card into a query string, using
 * parseDate for the bounds, and loadOperations runs that query on the given connection. The
 * TYPE_DATE field chooses both the date property the query uses and the sort order. amountFormat
 * and dateFormat come from the parent class. Any failure while loading is logged and rethrown as a
 * SinkerException with code 4.
 */
package com.melrinia.sinker;

import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.AquiringOperation;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class AcquiringOperationsLoader extends EquaringLoader
{
    @Override
    protected ContentResult loadOperations(DatabaseConnection conn, DefaultContent filterCard) throws SinkerException
    {
        ContentResult result = new ContentResult();
        try
        {
            String queryString = buildFilter(filterCard);
            SortableObjectSet opersSet = conn.query(new ObjectQuery(AquiringOperation.class, queryString));
            int size = opersSet.size();
            List operations = new ArrayList(size);
            for (int i = 0; i < size; i++)
                operations.add((AquiringOperation) opersSet.getObject(i));
            // The comparator's flag is true only when TYPE_DATE is exactly "proc_date". Sorting
            // happens before numbering, so each ID matches the row's sorted position.
            Collections.sort(operations, new OperationComparator(this, "proc_date".equals(filterCard.getFieldValue("TYPE_DATE"))));
            DefaultContent header = new DefaultContent("");
            // END_DATE is copied as entered, not as the day-after bound that buildFilter builds.
            header.set("END_DATE", (String) filterCard.getFieldValue("END_DATE"));
            result.header = header;
            Vector opers = new Vector(size);
            int i = 0;
            for (Iterator it = operations.iterator(); it.hasNext();)
            {
                DefaultContent row = ((AquiringOperation) it.next()).toDefaultContent(amountFormat);
                // IDs are zero-based positions, so the third sorted operation gets "2".
                row.add("ID", Integer.toString(i++));
                opers.add(row);
            }
            result.rows = opers;
            return result;
        }
        catch (Exception e)
        {
            Handler.writeLog("ExtractLoader: " + Messages.getMessage("CanNotGetOpers"), e);
            throw new SinkerException(4, Messages.getMessage("CanNotGetOpers"), e);
        }
    }

    /**
     * Returns null for null input or for text that dateFormat cannot parse. Parse errors are
     * logged rather than thrown, so buildFilter simply leaves that bound out.
     */
    private Date parseDate(String s)
    {
        Date result = null;
        if (s != null)
            try
            {
                result = new Date(dateFormat.parse(s).getTime());
            }
            catch (ParseException pe)
            {
                Handler.writeLog( pe );
            }
        return result;
    }

    private String buildFilter(DefaultContent filterCard)
    {
        String terminalId = (String) filterCard.getFieldValue("TERMINAL_ID");
        String bDateStr = (String) filterCard.getFieldValue("BEGIN_DATE");
        String eDateStr = (String) filterCard.getFieldValue("END_DATE");
        // TYPE_DATE must be non-null here. An empty value selects transDate and any other value
        // selects xprocDate.
        String datePropertyName = ((String) filterCard.getFieldValue("TYPE_DATE")).equals("") ? "transDate" : "xprocDate";
        Date bDate = parseDate(bDateStr);
        Date eDate = parseDate(eDateStr);
        // The end bound is made exclusive: one calendar day is added and the filter uses "<", so
        // every moment of the chosen end day is included.
        if (eDate != null)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(eDate);
            cal.add(Calendar.DATE, 1);
            eDateStr = dateFormat.format(cal.getTime());
        }

        StringBuffer filter = new StringBuffer("terminalId" + "==");
        // String.valueOf turns a null terminal id into the text "null". Backslashes are escaped
        // before quotes, so the backslashes added for quotes are not doubled again.
        filter.append("\"").append(String.valueOf(terminalId).replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");

        // The begin bound reuses the raw BEGIN_DATE text, and only when it parsed.
        if (bDate != null)
            filter.append(" && ").append(datePropertyName).append(">=").append("'").append(bDateStr).append("'");

        if (eDate != null)
            filter.append(" && ").append(datePropertyName).append("<").append("'").append(eDateStr).append("'");

        return filter.toString();
    }
}
