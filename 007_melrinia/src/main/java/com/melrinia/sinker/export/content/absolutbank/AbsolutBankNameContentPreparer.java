/*
 * Builds the bank's display name with a legal-form suffix chosen by date and stores it in the
 * content map under ABSOLUT_BANK_NAME. The date is parsed from the STAMP_DATE text, or taken from
 * the last history record when that key is absent, and two static cutoffs split time into three
 * periods.
 */
package com.melrinia.sinker.export.content.absolutbank;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.History;
import com.melrinia.sinker.export.content.IBankDataContentPreparer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class AbsolutBankNameContentPreparer implements IBankDataContentPreparer {
	private static final Date firstCutoffDate, secondCutoffDate;
	static{
		// Clearing the calendar zeroes the time fields, so both cutoffs fall at midnight rather
		// than at the moment the class loads; the second set reuses the cleared calendar.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(2013, Calendar.JULY, 25);
		firstCutoffDate = cal.getTime();
		
		cal.set(2015, Calendar.AUGUST, 25);
		secondCutoffDate = cal.getTime();
	}
	
	@Override
	public boolean accepts(PersistentDocument doc) {
		return true;
	}
	@Override
	public void fillContent(PersistentDocument doc, History history, Map content) {
		String dateText = (String) content.get("STAMP_DATE");
		Date date = null;
		try {
			if (dateText == null) {
				// нет даты в запросе - берем дату последней операции
				date = history.getLastRecord().getActionTime();
			} else {
				// A lenient SimpleDateFormat by default, so an out-of-range day such as 32 rolls
				// into the next month instead of failing.
				date = new SimpleDateFormat("dd.MM.yyyy").parse(dateText);
			}
			String bankName = "КБ «Образец» ";
			// after() is strict, so a date exactly at a cutoff's midnight belongs to the later
			// period: a stamp on the first cutoff day gets the middle suffix.
			if( firstCutoffDate.after( date ) )
				bankName += "(ЗАО)";
			else if( secondCutoffDate.after( date ) )
				bankName += "(ОАО)";
			else
				bankName += "(ПАО)";
			content.put("ABSOLUT_BANK_NAME", bankName );
		} catch (ParseException e) {
			throw new RuntimeException("Неверный формат даты: '" + dateText + "'");
		}
	}

}
