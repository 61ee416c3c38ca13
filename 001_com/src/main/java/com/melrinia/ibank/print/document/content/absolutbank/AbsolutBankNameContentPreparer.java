/*
 * Picks one of three printed bank-name variants by the date the form was filled in, and stores it
 * in params under "ABSOLUT_BANK_NAME". The date is the "STAMP_DATE" string from params, parsed as
 * dd.MM.yyyy, or the document's state time when that key is null. The two static cutoffs split
 * time into three periods. Preparation is requested for every document, so the name is always set.
 */
package com.melrinia.ibank.print.document.content.absolutbank;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IBankDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Добавляет полное название банка (реквизиты).
 */
public class AbsolutBankNameContentPreparer implements IBankDataContentPreparer
{
    /**
     * Exclusive upper bound for the first name variant: only stamp dates strictly before it get
     * that variant.
     */
    private static final Date ZAO_END_DATE;

    /**
     * Exclusive upper bound for the second variant, which covers dates from ZAO_END_DATE up to but
     * not including this one.
     */
    private static final Date OAO_END_DATE;

    static
    {
        Calendar start = Calendar.getInstance();
        // clear() zeroes the time fields so both cutoffs fall at midnight; otherwise the current
        // time of day would shift them. The same Calendar is reused, and set() overwrites only
        // year, month and day.
        start.clear();

        // Дата окончания действия редакции с реквизитами ЗАО
        start.set(2013, Calendar.JULY, 25);
        ZAO_END_DATE = start.getTime();

        // Дата окончания действия редакции с реквизитами ОАО
        start.set(2015, Calendar.AUGUST, 25);
        OAO_END_DATE = start.getTime();
    }

    /**
     * @inheritDoc
     */
    public boolean isNeededToPrepare(IExportService service, InfExportDocument document)
    {
        return true;
    }

    /**
     * @inheritDoc
     */
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> params)
    {
        // Дата заполнения бланка.
        // В поле "STAMP_DATE" приходит строка, если она null, берётся дата состояния документа.
        String zeroStampDate = (String) params.get("STAMP_DATE");
        try
        {
            Date stampDate = zeroStampDate == null ? document.getStateTime() :
                    new SimpleDateFormat("dd.MM.yyyy").parse(zeroStampDate);

            String bankName;
            // after() is strict, so a stamp date equal to ZAO_END_DATE gets the second variant,
            // and one equal to OAO_END_DATE gets the third.
            if (ZAO_END_DATE.after(stampDate))
            {
                bankName = "КБ «Северный Кредит» (ЗАО)";
            }

            else if (OAO_END_DATE.after(stampDate))
            {
                bankName = "КБ «Северный Кредит» (ОАО)";
            }

            else
            {
                bankName = "КБ «Северный Кредит» (ПАО)";
            }

            params.put("ABSOLUT_BANK_NAME", bankName);
        }

        catch (ParseException e)
        {
            // The raw string is put in the message, but the ParseException is not passed on as the
            // cause.
            throw service.createException("Неверный формат даты: '" + zeroStampDate + "'");
        }
    }
}
