/*
 * Loads the operations of one credit agreement for a date range and returns them as a
 * ServiceResponse. load takes the database connection from the "$client_db" parameter and the
 * filter card from the first element of the request data. It then calls loadOperations, which
 * builds the query with buildFilter, sorts the results with ArraySort and formats amounts with two
 * decimals. On success the response vector holds a row with code "0" followed by a ContentGroup of
 * header and rows. On any exception it holds only a row with code "4" and the exception message.
 */
package com.melrinia.sinker;

import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.sinker.util.ArraySort;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.ContentGroup;
import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.CreditOperation;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class CreditOperationsLoader implements DataLoader
{
    /**
     * Shared static formatter. buildFilter works on a clone, since a SimpleDateFormat instance
     * keeps mutable parsing state.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Загрузчик может использоваться повторно
     * @return всегда true
     */
    @Override
    public boolean isReusable()
    {
        return true;
    }

    /**
     * Загрузить список операций по кредитному договору.
     */
    @Override
    public ServiceResponse load(ServiceRequest3 r)
    {
        DatabaseConnection databaseConnection = (DatabaseConnection) r.params.get("$client_db");
        Vector rows = new Vector();

        // The same row receives either the success code or the error code and message, so it is
        // always the first element of the response.
        DefaultContent row = new DefaultContent("");
        try
        {
            Vector data = (Vector) r.data;
            DefaultContent filterCard = (DefaultContent) data.elementAt(0);
            ContentResult result = loadOperations(databaseConnection, filterCard);
            ContentGroup creditOpsResp = new ContentGroup(result.header, result.rows);
            row.add("code", "0");
            rows.addElement(row);
            rows.addElement(creditOpsResp);
        }
        catch (Exception ex)
        {
            Handler.writeLog("CreditOpersLoader: " + Messages.getMessage("CanNotGetCreditOpers"), ex);
            row.add("code", "4");
            row.add("msg", ex.getMessage());
            rows.addElement(row);
        }
        return new ServiceResponse(r.uid, rows, "object");
    }

    private ContentResult loadOperations(DatabaseConnection databaseConnection, DefaultContent filterCard) throws SinkerException
    {
        ContentResult result = new ContentResult();
        try
        {
            // Amounts get exactly two decimals, no grouping, and a '.' separator whatever the
            // default locale, so 1234.5 becomes "1234.50".
            DecimalFormat currencyFormat = new DecimalFormat();
            currencyFormat.setMinimumFractionDigits(2);
            currencyFormat.setMaximumFractionDigits(2);
            currencyFormat.setGroupingUsed(false);
            DecimalFormatSymbols decimalSeparator = new DecimalFormatSymbols();
            decimalSeparator.setDecimalSeparator('.');
            currencyFormat.setDecimalFormatSymbols(decimalSeparator);

            StringBuffer queryString = new StringBuffer(buildFilter(filterCard));

            SortableObjectSet opersSet = databaseConnection.query(new ObjectQuery(CreditOperation.class, queryString.toString()));
            Vector opers = new Vector(opersSet.size());

            final int count = opersSet.size();
            final CreditOperation[] ops = new CreditOperation[count];
            for(int c=0;c<count;c++)
              ops[c] = (CreditOperation)opersSet.getObject(c);
            // Sorting happens before numbering, so each row's ID reflects its sorted position.
            ArraySort.sort(ops);
            // The header stays empty; load still passes it to ContentGroup.
            result.header = new DefaultContent("");

            for (int i = 0; i < ops.length; i++)
            {
                CreditOperation operation = ops[i];
                DefaultContent row = operation.toDefaultContent(currencyFormat);
                row.add("ID", Integer.toString(i));
                opers.addElement(row);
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

    /*filterCard в формате DefaultContent содержит поля CREDIT_ID - идентификатор кредита,
    BDATE и EDATE - сроки выборки операций*/
    private String buildFilter(DefaultContent filterCard) throws ParseException
    {
        // Parsing and reprinting normalizes the id, so " 0042 " becomes "42". A non-numeric id
        // throws NumberFormatException, which becomes a SinkerException in loadOperations.
        String creditId = Long.toString(Long.parseLong(((String) filterCard.getFieldValue("CREDIT_ID")).trim()));
        SimpleDateFormat dateFormat = (SimpleDateFormat) CreditOperationsLoader.dateFormat.clone();
        // BDATE and EDATE are both required; a missing or malformed value makes parsing throw, and
        // the whole load reports code "4".
        Date bDate = dateFormat.parse((String) filterCard.getFieldValue("BDATE"));
        Date eDate = dateFormat.parse((String) filterCard.getFieldValue("EDATE"));
        // The credit id is matched by a closed range on a single value with ".0" appended: id 42
        // gives creditId>=42.0 && creditId<=42.0.
        String filter = "creditId>=" + creditId + ".0 && creditId<=" + creditId + ".0";
        filter += " && operDate>='" + dateFormat.format(bDate) + "'";
        // Adding one day and using "<" includes the whole end day. setDate rolls over month ends,
        // so day 31 plus one becomes the 1st of the next month.
        eDate.setDate(eDate.getDate() + 1);
        filter += " && operDate<'" + dateFormat.format(eDate) + "'";
        return filter;
    }
}
