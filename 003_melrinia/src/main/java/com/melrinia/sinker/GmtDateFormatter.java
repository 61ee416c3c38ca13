/*
 * Returns the current local time as "dd.MM.yyyy HH:mm" followed by " GMT±hh:mm". The offset is
 * built from the default zone offset plus the daylight-saving offset.
 */
package com.melrinia.sinker;

import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class GmtDateFormatter implements DataLoader {
	@Override
	public boolean isReusable() {
		return true;
	}
	

	@Override
	public ServiceResponse load(ServiceRequest3 request) {
		final Calendar calendar = Calendar.getInstance();

		calendar.setTime(new Date());
		int offset = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 1000 / 60; // offset in minutes

		// For an offset of -210 minutes, the division gives -3 and the remainder gives -30. After
		// abs the parts are 3 and 30, producing " GMT-03:30".
		int hours = Math.abs(offset / 60);
		int minutes = Math.abs(offset % 60);

		StringBuffer buf = new StringBuffer(" GMT");
		buf.append(offset < 0 ? '-' : '+');
		if (hours < 10)
			buf.append('0');
		buf.append(hours);
		buf.append(':');
		if (minutes < 10)
			buf.append('0');
		buf.append(minutes);

		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		return new ServiceResponse(request.uid, format.format(calendar.getTime()) + buf.toString(), "object");
	}
}
