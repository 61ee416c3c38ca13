/*
 * Supplies bank details through the DateFormatter methods: the three format methods look up a
 * dated list of DocumentContent entries for the NAME, BIC or BILL_CORR field and fall back to
 * plain fields, while the getters return stored fields as they are. findEntryValue walks the
 * entries in list order and takes the first whose DATE_TILL lies after the given date. Apart from
 * source, nothing in this class assigns the package-visible fields, so they hold their defaults
 * until code in the package sets them.
 */
package com.melrinia.ui;

import com.melrinia.document.DocumentContent;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import com.melrinia.ibank.export.DateFormatter;

public class BankExportInfo
    implements DateFormatter
{

    public BankExportInfo(AccountDocumentsExporter exportsource)
    {
        source = exportsource;
    }

    public String formatDate(Date date)
    {
        // Example: with entries listed as valid till June and then till March, a date in February
        // picks the June entry's NAME because list order decides, not nearness; if no entry
        // qualifies, bankName is returned.
        String s = findEntryValue(date, "NAME");
        return s != null ? s : bankName;
    }

    public String formatDateTime(Date date)
    {
        String s = findEntryValue(date, "BIC");
        return s != null ? s : bic;
    }

    public String formatTime(Date date)
    {
        String s = findEntryValue(date, "BILL_CORR");
        return s != null ? s : correspondentAccount;
    }

    public boolean isLocalized()
    {
        return enabled;
    }

    public String getDatePattern()
    {
        return datePattern;
    }

    /**
     * Returns the check code field as held; no pattern is built here.
     */
    public String getTimePattern()
    {
        return checkCode;
    }

    public String getDateTimePattern()
    {
        return account;
    }

    public String getLocaleName()
    {
        return bankAddress;
    }

    // Returns the field of the first entry still valid after the given date
    private String findEntryValue(Date date, String fieldName)
    {
        if(entries != null)
        {
            for(Iterator iterator = entries.iterator(); iterator.hasNext();)
            {
                DocumentContent documentcontent = (DocumentContent)iterator.next();
                // An entry whose DATE_TILL does not parse to a date is skipped, and a till equal
                // to the given date fails after(), so the end date itself no longer counts as
                // valid.
                Date till = DateUtils.parseDate(documentcontent.getValueByName("DATE_TILL"));
                if(till != null && till.after(date))
                    return documentcontent.getValueByName(fieldName);
            }

        }
        return null;
    }

    String bankName;
    String bankAddress;
    String bic;
    String correspondentAccount;
    String account;
    String checkCode;
    List entries;
    boolean enabled;
    String datePattern;
    final AccountDocumentsExporter source;
}
