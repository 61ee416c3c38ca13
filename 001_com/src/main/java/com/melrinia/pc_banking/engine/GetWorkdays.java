/*
 * Working-day calculations selected by the REQUEST_TYPE parameter: counting working days between
 * two dates, shifting a date forward by a number of working days, returning the closest working
 * day to now, and checking a single date. Dates arrive and leave as dd.MM.yyyy strings, and
 * holiday knowledge comes from HolidaysCalendar. Every exception, including the handler's own
 * SinkerExceptions, is wrapped into one code 4 error with the CanNotGetWorkdays message.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.HolidaysCalendar;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Класс, вычисляющий дату на календаре, смещенную от данной даты на заданное число рабочих дней
 */

public class GetWorkdays implements RequestHandler {
    /**
     * Необходимости в модифицировании базы нет
     * @return true
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Response invoke(Request req) throws SinkerException {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

        RequestParam param = req.param;
        String reqType = param.getProperty("REQUEST_TYPE");
        try {
            Response r;
            // A missing REQUEST_TYPE makes the switch throw NullPointerException, which the outer
            // catch turns into the generic error.
            switch(reqType) {
                case "GET_WORKDAYS_AMOUNT":
                    Date beginDate = sdf.parse(param.getProperty("BEGIN_DATE"));
                    Date endDate = sdf.parse(param.getProperty("END_DATE"));
                    // The count comes straight from HolidaysCalendar.getWorkDaysCount, so that
                    // method decides whether the end points are included.
                    int amount = HolidaysCalendar.getWorkDaysCount(beginDate, endDate);
                    r = new Response(req.uid, String.valueOf(amount), "object");
                    break;
                case "CALC_WORKDAY":
                    beginDate = sdf.parse(param.getProperty("BEGIN_DATE"));
                    int term;
                    try {
                        // A missing TERM also lands in this catch, because Integer.valueOf of null
                        // throws NumberFormatException.
                        term = Integer.valueOf(param.getProperty("TERM"));
                    } catch (NumberFormatException ex) {
                        String msg = Messages.get("InvalidParam", "TERM", param.getProperty("TERM"));
                        throw new SinkerException(4, msg);
                    }
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(beginDate);
                    // The first pass skips weekends only. DAY_OF_WEEK values 1 and 7 are Sunday
                    // and Saturday, and i advances only on 2 to 6. For example, from a Friday with
                    // TERM 2, Saturday and Sunday are skipped, Monday makes i 1 and Tuesday makes
                    // i 2, so the calendar stops on Tuesday. A TERM of zero or below leaves it on
                    // BEGIN_DATE.
                    for (int i = 0; i < term; ) {
                        cal.add(Calendar.DATE, 1);
                        int day = cal.get(Calendar.DAY_OF_WEEK);
                        if (day < 2 || day > 6) continue;
                        i++;
                    }
                    // The weekend-only estimate ignores holidays, so it is first moved onto a
                    // working day and then corrected by the holiday-aware count below.
                    Date resDate = HolidaysCalendar.getClosestWorkDay(cal.getTime());
                    // проверяем разницу между сроком действия и итоговым рассчитанным значением
                    // если срок меньше, то двигаемся вперед на соответствующее количество раб. дней
                    // если больше - то двигаемся назад
                    int workDaysDiff = term - HolidaysCalendar.getWorkDaysCount(beginDate, resDate);
                    if ( workDaysDiff > 0 ) {
                        for(int i = 0; i < workDaysDiff; i++) {
                            // Each forward step adds one calendar day and lets getClosestWorkDay
                            // move the result onto a working day, one step per missing working
                            // day.
                            resDate = HolidaysCalendar.getClosestWorkDay(DateUtils.addDays(resDate, 1));
                        }
                    } else if ( workDaysDiff < 0 ) {
                        for(int i = 0; i < workDaysDiff * -1; i++) {
                            // The loop runs once per surplus working day; each pass moves the
                            // result to the working day before it.
                            resDate = HolidaysCalendar.getPreviousWorkDay(resDate);
                        }
                    }
                    r = new Response(req.uid, sdf.format(resDate), "object");
                    break;
                case "GET_CLOSEST_WORKDAY":
                    Date today = new Date();
                    // Uses the server's current time rather than any date from the request.
                    r = new Response(req.uid, sdf.format(HolidaysCalendar.getClosestWorkDay(today)), "object");
                    break;
                case "CHECK_IS_WORKDAY":
                    Date d = sdf.parse(param.getProperty("CHECK_DATE"));
                    boolean isWD = HolidaysCalendar.isWorkDay(d);
                    r = new Response(req.uid, String.valueOf(isWD), "object");
                    break;
                default:
                    throw new SinkerException(4,
                            Messages.get("UnknownRequestType", reqType));
            }
            return r;
        } catch (Exception ex) {
            throw new SinkerException(4,
                    Messages.get("CanNotGetWorkdays"),
                    ex);
        }
    }
}
