package com.melrinia.ibank.export;

import java.util.Date;

public interface DateFormatter {

    /**
     * Форматирование времени без даты при помощи {@link #getTimePattern}.
     *
     * @param date Передаваемая дата.
     * @return Строка с временем, отформатированная в соответствии с локалью.
     */
    public String formatTime(Date date);

    /**
     * Date and date-time formatting follow the patterns returned by the matching getters.
     */
    public String formatDate(Date date);

    public String formatDateTime(Date date);

    /**
     * Возвращает true, в случае если текущая локаль отвечает за локализацию формата даты.
     */
    public boolean isLocalized();

    public String getDatePattern();

    /**
     * @return шаблон для отображения времени в соответствии с локалью.
     */
    public String getTimePattern();

    public String getDateTimePattern();

    /**
     * Возвращает локаль, отвечающую за локализацию формата даты.
     */
    public String getLocaleName();

}
