/*
 * Request handler that fills in the default period for an account statement. BEGIN_DATE comes from
 * HolidaysCalendar.getPreviousWorkDay applied to today. END_DATE is either today or the previous
 * calendar day, depending on the statement.account.default_period system property that
 * getDefaultPeriodSysPropValue reads. Both dates are returned as dd.MM.yyyy strings in a map. A
 * failure in the calendar or the property lookup is logged and rethrown as a SinkerException with
 * code 4.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.HolidaysCalendar;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Обработчик запроса на формирование документа "Выписка".
 * Служит для заполнения начальных значений даты отчета.
 *
 */
public class GetInitDatesForExtract implements RequestHandler {

    @Override
    public Response invoke(Request req) throws SinkerException {

            final Date currentDate = DateUtils.getTodayDate();
            final Date initDateFrom;
        try {
            // The holiday calendar can throw CountersException; it is logged with the localized
            // message and wrapped, so callers only ever see SinkerException.
            initDateFrom = HolidaysCalendar.getPreviousWorkDay(currentDate);
        } catch (CountersException ex) {
            String errorMessage = "GetInitDatesForExtractGetPreviousWorkDayError";
            Handler.writeLog("GetInitDatesForExtract: " + Messages.get(errorMessage), ex);
            throw new SinkerException(
                    4, Messages.get(errorMessage), ex);
        }
            final Date initDateTill;
            final String defaultPeriod = getDefaultPeriodSysPropValue();
            // Only the exact value incurday keeps today as the end date. Any other value,
            // including a different letter case, ends the period on the previous calendar day, and
            // that day is not adjusted for holidays.
            if ("incurday".equals(defaultPeriod)) {
                initDateTill = currentDate;
            } else {
                initDateTill = DateUtils.addDays(currentDate, -1);
            }

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            Map<String,String> result = new HashMap<String,String>();
            result.put("BEGIN_DATE", sdf.format(initDateFrom));
            result.put("END_DATE", sdf.format(initDateTill));

            return new Response(req.uid, result, "object");
     }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    private String getDefaultPeriodSysPropValue() throws SinkerException {
        try {
            // The default incurday is passed for an absent property, so without configuration
            // END_DATE is today.
            return SystemProperties.load("statement.account.default_period", "incurday");
        } catch (CountersException ex) {
            String errorMessage = "GetInitDatesForExtractGetDefaultPeriodError";
            Handler.writeLog("GetInitDatesForExtract: " + Messages.get(errorMessage), ex);
            throw new SinkerException(
                    4, Messages.get(errorMessage), ex);
        }
    }
}
