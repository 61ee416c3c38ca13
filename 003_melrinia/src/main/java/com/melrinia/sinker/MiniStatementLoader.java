/*
 * Builds a short card statement: a header with card type, currency, date range, limit and balance,
 * plus one row per stored statement line. load checks the CARD and ACC_ID parameters and defaults
 * the document type. buildMiniStatement then finds the card and card-account references in the
 * client database, reads the card's statement lines, converts each line's currency code through
 * the main database and formats the header values. Any exception during the build is logged and
 * rethrown as one "CanNotGetMiniStatement" error.
 */
package com.melrinia.sinker;

import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.ServiceResponse;
import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.MiniStatement;
import com.melrinia.sinker.core.Reference;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class MiniStatementLoader implements DataLoader
{
    /**
     * SimpleDateFormat is not thread-safe, and isReusable() returns true, so one instance may
     * serve several requests; its uses are synchronized on it.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    @Override
    public boolean isReusable()
    {
        return true;
    }

    @Override
    public ServiceResponse load(ServiceRequest3 request) throws SinkerException
    {
        Properties params = request.params;
        String cardNumber;
        String accNumber;

        if((cardNumber = params.getProperty("CARD")) == null)
            throw new SinkerException(4, Messages.getMessage("ParamNotFound", "card"));

        if((accNumber = params.getProperty("ACC_ID")) == null)
            throw new SinkerException(4, Messages.getMessage("ParamNotFound", "acc_id"));

        // The type is used both as the header's content type and as its "CT" value.
        String docType = params.getProperty("TYPE");
        if(docType == null)
            docType = "doc/mini_statement";

        ContentResult result = buildMiniStatement(cardNumber, docType, accNumber);
        return new ServiceResponse(request.uid, result, "list");
    }

    private ContentResult buildMiniStatement(String cardNumber, String docType, String accNumber) throws SinkerException
    {
        ContentResult result = new ContentResult();
        try{
            DatabaseConnection db = Handler.getClientDatabase();

            Reference cardRecord = findReference(db, cardNumber, false);
            Reference cardAccRecord = findReference(db, accNumber, true);

            // A missing reference, or a lookup that failed and so returned null, ends the build
            // with "CardNotFound", which the catch below wraps.
            if(cardRecord == null || cardAccRecord == null)
                throw new Exception(Messages.getMessage("CardNotFound"));

            ObjectQuery query = new ObjectQuery(MiniStatement.class, "cardNumber=={0}")
                        .setParameter(0, cardNumber);

            SortableObjectSet qr = db.query(query);

            int count = qr.size();
            Vector<DefaultContent> rows = new Vector<DefaultContent>(count);

            Date beginDate = null;
            Date endDate = null;

            // The loop keeps the earliest and latest operation dates, so row order does not
            // matter: dates 05.03, 01.03 and 09.03 give BD 01.03 and ED 09.03.
            for(int i = 0; i < count; i++)
            {
                MiniStatement miniLine = (MiniStatement) qr.getObject(i);
                if(beginDate == null || miniLine.operDate.before(beginDate))
                    beginDate = miniLine.operDate;
                if(endDate == null || miniLine.operDate.after(endDate))
                    endDate = miniLine.operDate;

                // Each line's currency code is replaced in place by its ISO code before the row is
                // built, so the row carries the converted value.
                miniLine.amountCurrency = convertCurrency(Handler.getMainDatabase(), miniLine.amountCurrency);

                rows.addElement(miniLine.toDefaultContent());
            }

            // Amounts get exactly two decimals, no grouping and '.' as separator whatever the
            // default locale; 1234.5 becomes "1234.50".
            DecimalFormat decFormat = new DecimalFormat();
            decFormat.setMinimumFractionDigits(2);
            decFormat.setMaximumFractionDigits(2);
            decFormat.setGroupingUsed(false);
            DecimalFormatSymbols decFormatSymbols = new DecimalFormatSymbols();
            decFormatSymbols.setDecimalSeparator('.');
            decFormat.setDecimalFormatSymbols(decFormatSymbols);

            result.header    = new DefaultContent(docType);
            result.header.add("CT", docType);
            result.header.add("MSG", "");
            result.header.add("CUR", (String) cardAccRecord.getFieldByName("CURRENCY"));
            result.header.add("T", (String) cardRecord.getFieldByName("TYPE"));
            synchronized(dateFormat)
            {
                // With no statement lines both dates stay null and BD and ED are sent as empty
                // strings.
                result.header.add("BD", beginDate != null ? dateFormat.format(beginDate) : "");
                result.header.add("ED", endDate != null ? dateFormat.format(endDate) : "");
            }
            // CARD_LIMIT goes to DecimalFormat.format(Object), so it must be a Number; otherwise
            // the IllegalArgumentException is caught below.
            result.header.add("CL", decFormat.format(cardAccRecord.getFieldByName("CARD_LIMIT")));

            Object obj = Handler.loadClientInfo(db, null).getAccount(accNumber).getFieldValue("CURRENT_BALANCE");
            // The balance is parsed from its text form, so "250" gives "250.00"; a missing balance
            // gives an empty "CB".
            String strVal = obj != null ? decFormat.format(new Double(obj.toString()).doubleValue()) : "";

            result.header.add("CB", strVal);

            result.rows = rows;
            return result;
        }
        catch(Exception e)
        {
            Handler.writeLog("MiniStatmentLoader: " + Messages.getMessage("CanNotGetMiniStatement"), e);
            throw new SinkerException(4, Messages.getMessage("CanNotGetMiniStatement"), e);
        }
    }

    /**
     * Returns the first match in "card" or "card_accounts" references by the second content field,
     * or null when none exists; a DocSyncException is logged and also yields null, so a database
     * failure looks like a missing record.
     */
    private Reference findReference(DatabaseConnection db, String number, boolean card_accounts)
    {
        try{
            ObjectQuery query;

            if(card_accounts)
                query = new ObjectQuery(Reference.class,
                          "name==\"card_accounts\""
                         +" && content.1=={0}").setParameter(0, number);
            else
                query = new ObjectQuery(Reference.class,
                          "name==\"card\""
                         +" && content.1=={0}").setParameter(0, number);

            SortableObjectSet qr = db.query(query);
            if(qr.size() <= 0)
                return null;
            return (Reference) qr.getObject(0);
        }
        catch(DocSyncException e)
        {
            Handler.writeLog(e);
        }
        return null;
    }

    /**
     * Maps a currency code to the "iso_code" of the first "currency" reference whose first content
     * field equals it; no match or a database error raises "CurrencyInfoNotFound".
     */
    private String convertCurrency(DatabaseConnection db, String code) throws SinkerException
    {
        try{
            ObjectQuery query = new ObjectQuery(Reference.class,
                                    "name==\"currency\" && content.0=={0}").setParameter(0, code);
            SortableObjectSet qr = db.query(query);

            if(qr.size() == 0)
                throw new SinkerException(4, Messages.getMessage("CurrencyInfoNotFound"));

            return (String) ((Reference) qr.getObject(0)).getFieldByName("iso_code");
        }
        catch(DocSyncException e)
        {
            Handler.writeLog("MiniStatmentLoader: " + Messages.getMessage("CurrencyInfoNotFound"), e);
            throw new SinkerException(4, Messages.getMessage("CurrencyInfoNotFound"), e);
        }
    }
}
