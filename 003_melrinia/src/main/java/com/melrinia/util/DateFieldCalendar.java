/*
 * Date-and-time text field with a calendar button. The constructor sets up the button, layout and
 * a mask format with '.', ' ' and ':' separators, and calls super.initialize() last. Validation
 * splits the text into a date part, which the parent checks, and an hour:minute part, which is
 * checked here.
 */
package com.melrinia.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;

/**
 * Поле ввода даты и времени (формат "дата ЧЧ:ММ") с кнопкой календаря.
 */
public class DateFieldCalendar extends DatePickerField {

	/** Конструктор */
	public DateFieldCalendar() {
		button = new CalendarField(this);
		button.setBorder(BorderFactory.createEmptyBorder());

		this.setLayout(new BorderLayout());
		DateTimeMaskFormat format = new DateTimeMaskFormat('.', ' ', ':');
		this.setFormat(format);
		super.initialize();
	}
	
	/** Определение корректности даты и времени */
	@Override
	boolean isValidDate(String date) {
		// An empty optional field is valid. An empty required field has no tokens, so it falls
		// through to false.
		if(!required && 0 == date.length()) {
			// empty optional filed is valid
			return true;
		}
		StringTokenizer st= new StringTokenizer(date," ");
		// The text must split on spaces into exactly two tokens, a date and a time such as
		// "13:45". A third token fails the check.
		if(2 == st.countTokens()) {
			String d = st.nextToken();
			String time = st.nextToken();
			
			if( super.isValidDate(d)) {

				st = new StringTokenizer(time, ":");
				// The time must be exactly two colon-separated integers. "13:45" passes, "24:00"
				// fails the 0..23 hour range, and "12:5x" throws NumberFormatException, which
				// returns false.
				if(2 == st.countTokens()) {
					try {
						int h = Integer.parseInt(st.nextToken());
						int m = Integer.parseInt(st.nextToken());
						
						if(h < 0 || h > 23){
							return false;
						}
						
						if(m < 0 || m > 59){
							return false;
						}
						
					} catch(NumberFormatException e) {
						return false;
					}
					return true;
				}						
				
			}
			
		}
		return false;
	}

	 /**
     * Возращает предпочтительный размер компоненты. 
     */
    @Override
    public Dimension getPreferredSize() {
		// On Linux with a font other than Arial the field is 155 pixels wide instead of 130. The
		// height is 26 in both cases.
		if (SystemOs.IS_LINUX && !AppConfig.getCurrent().getFontName().equals("Arial")){
			return new Dimension(155, 26);
		} else {
			return new Dimension(130, 26);
		}
    }
	
}
