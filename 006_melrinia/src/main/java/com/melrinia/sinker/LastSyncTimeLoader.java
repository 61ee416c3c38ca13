/*
 * Returns the time of the last successful synchronisation from Synchronizer, formatted as
 * day.month.year hours:minutes, or null when none is known, and logs the value.
 */
package com.melrinia.sinker;

import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Обработчик запроса на получение даты и времени последней успешной синхронизации. 
 */
public class LastSyncTimeLoader implements DataLoader {
	@Override
	public boolean isReusable() {
		return false;
	}
	
	@Override
	public ServiceResponse load(ServiceRequest3 context) {
		Date lastSyncTime = Synchronizer.getLastSyncTime();
		// A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared
		// between calls.
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		String val;
		if(lastSyncTime == null) {
			val = null;
		} else {
			val = format.format(lastSyncTime);
		}
		Handler.writeLog("[GetLastSyncTime] : Получено время последней успешной синхронизации: " + val);
		return new ServiceResponse(context.uid, val, "object");
	}
}
