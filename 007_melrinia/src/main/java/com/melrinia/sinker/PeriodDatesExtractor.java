/*
 * Computes the default date range for a statement extract and returns it as BEGIN_DATE and
 * END_DATE strings. The start is the previous working day before today. The end depends on a
 * system property read from the bank database: "incurday" ends the period today, and anything else
 * ends it yesterday. Failures in either lookup are logged and rethrown as ServiceException code 4.
 */
package com.melrinia.sinker;

import com.melrinia.util.ChainedException;
import com.melrinia.ui.DateUtils;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.WorkingDays;
import com.melrinia.sinker.core.SystemProperty;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PeriodDatesExtractor implements RequestHandler{
	public Response handle(ServiceRequest req) throws ServiceException {
		Date currentDate = DateUtils.today();
		Date beginDate;
		try {
			beginDate = WorkingDays.previousWorkingDay(currentDate);
		} catch (ChainedException ce) {
			SinkerServer.logError("GetInitDatesForExtract: " + Messages.getMessage("GetInitDatesForExtractGetPreviousWorkDayError"), ce);
			throw new ServiceException(4, Messages.getMessage("GetInitDatesForExtractGetPreviousWorkDayError"), ce);
		}
		Date endDate;
		String defaultPeriod = getDefaultPeriod();
		// Comparing the constant against the value keeps this null-safe: a missing or null
		// property value takes the else branch, so the period ends yesterday.
		if("incurday".equals(defaultPeriod)) {
			endDate = currentDate;
		} else {
			endDate = DateUtils.addDays(currentDate, -1);
		}

		// Both dates use day, month and four-digit year separated by dots; the formatter is
		// created per call, so no formatter is shared between requests.
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		Map result = new HashMap();
		result.put("BEGIN_DATE", df.format(beginDate));
		result.put("END_DATE", df.format(endDate));
		
		return new Response(req.queryName, result, "object");
	}

	public boolean usesClientDb() {
		return true;
	}

	/**
	 * Reads from the bank database, not the client one. objSet.getObject(0) assumes the property row
	 * exists, and the first match wins.
	 */
	private String getDefaultPeriod() throws ServiceException {
		try {
			ObjectQuery q = new ObjectQuery(SystemProperty.class, "name=={0}", "statement.account.default_period");
			SortableObjectSet objSet = SinkerServer.getIbankDb().query(q);
			return ((SystemProperty)objSet.getObject(0)).value;
		} catch (ChainedException ce) {
			SinkerServer.logError("GetInitDatesForExtract: " + Messages.getMessage("GetInitDatesForExtractGetDefaultPeriodError"), ce);
			throw new ServiceException(4, Messages.getMessage("GetInitDatesForExtractGetDefaultPeriodError"), ce);
		}
	
	}

}
