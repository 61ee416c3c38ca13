package com.melrinia.sinker.util;

import serial.CountersException;

import com.melrinia.pc_banking.engine.Handler;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Календарь, в котором указаны нестандартные рабочие и выходные дни: выходные, выпавшие на будни,
 * и рабочие дни, выпавшие на субботу или воскресенье.
 */
public class HolidaysCalendar {

    private static final String HOLIDAY = "1";
    private static final String WORKDAY = "0";

    /**
     * Если переданная дата - выходной день, сдвигает её вперёд на ближайший рабочий день
     *
     * @param date - дата для проверки
     * @throws CountersException
     */
    public static Date getClosestWorkDay(Date date) throws CountersException {
        // Each step checks the DAO again; this loops forever if every later day is a holiday.
        while (HolidaysCalendar.isHoliday(date)) {
            date = DateUtils.addDays(date, 1);
        }

        return date;
    }

    /**
     * Проверяет является ли переданная дата праздничным днем или выходным.
     * <p>
     * Наличие даты в календаре меняет признак, посчитанный по дню недели (суббота и воскресенье - выходные).
     * </p>
     *
     * @throws CountersException
     */
    public static boolean isHoliday(Date date) throws CountersException {
        final Calendar bankDate = DateUtils.truncateDate(date);
        final int dayOfWeek = bankDate.get(Calendar.DAY_OF_WEEK);

        /** Признак выходного дня, посчитанного по стандартным правилам */
        boolean weekend = (dayOfWeek == Calendar.SATURDAY) || (dayOfWeek == Calendar.SUNDAY);

        /** Признак того, что дата найдена в календаре особых дней */
        boolean listedInCalendar = Handler.getIbankDao().findCalendarInfo(bankDate.getTime()) != null;

        // A calendar entry flips the weekday rule: a listed Saturday counts as a workday, and a
        // listed Monday counts as a holiday.
        return listedInCalendar != weekend;
    }

    /**
     * Функция, которая возвращает наиболее близкий предыдущий рабочий день
     *
     * @throws CountersException
     */
    public static Date getPreviousWorkDay(Date date) throws CountersException {
        // The date itself is never returned, even when it is a workday.
        date = DateUtils.addDays(date, -1);
        while (isHoliday(date)) {
            date = DateUtils.addDays(date, -1);
        }

        return date;
    }

    /**
     * Проверяет, является ли переданная дата рабочим днем.
     *
     * @throws CountersException
     */
    public static boolean isWorkDay(Date date) throws CountersException {
        return !isHoliday(date);
    }

    /**
     * Возвращает количество рабочих дней в диапазоне дат от dateFrom до dateTo.
     *
     * @param dateFrom - начальная дата
     * @param dateTo   - конечная дата
     * @throws CountersException
     */
    public static int getWorkDaysCount(Date dateFrom, Date dateTo) throws CountersException {
        Calendar cFrom = DateUtils.truncateDate(dateFrom);
        Calendar cTo = DateUtils.truncateDate(dateTo);
        int workdaysCount = 0;
        // The range is half-open: dateTo itself is not counted, and the result is 0 when from is
        // not before to.
        while (cFrom.before(cTo)) {
            int dayOfWeek = cFrom.get(Calendar.DAY_OF_WEEK);
            if ((dayOfWeek >= Calendar.MONDAY) && (dayOfWeek <= Calendar.FRIDAY)) {
                ++workdaysCount;
            }

            cFrom.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Weekday count minus listed holidays plus listed workdays. The calendar query uses its
        // own bounds, which may include dateTo.
        return (workdaysCount - countSpecialDaysInPeriod(dateFrom, dateTo, true) +
            countSpecialDaysInPeriod(dateFrom, dateTo, false));
    }

    /**
     * Возвращает количество особых дней в периоде: праздничных или рабочих
     *
     * @param specialDayFrom     - начальная дата
     * @param specialDayTo       - конечная дата
     * @param isHolidaysOrtWorks - тип выборки: true - праздничные дни, false - рабочие
     * @throws CountersException
     */
    private static int countSpecialDaysInPeriod(Date specialDayFrom, Date specialDayTo, boolean isHolidaysOrtWorks)
      throws CountersException {
        List data = Handler.getIbankDao()
          .listCalendarInfo(DateUtils.truncateDate(specialDayFrom).getTime(),
                            DateUtils.truncateDate(specialDayTo).getTime(),
                            isHolidaysOrtWorks ? HOLIDAY : WORKDAY);

        return data.size();
    }
}
