package com.melrinia.sinker;

import com.melrinia.support.RequestContext;
import com.melrinia.support.Response;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Обработчик запроса на получение даты и времени последней успешной синхронизации. 
 */
public class LastSyncTimeLoader implements RequestHandler {
	@Override
	public boolean isAsync() {
		return false;
	}
	
	@Override
	public Response handleRequest(RequestContext context) {
		Date lastSyncTime = SyncState.getLastSuccessfulSync();
		// A new formatter is created on every call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		String val;
		if(lastSyncTime == null) {
			// If no sync has succeeded yet, a null value is sent in the response.
			val = null;
		} else {
			val = format.format(lastSyncTime);
		}
		Handler.writeLog("[GetLastSyncTime] : Получено время последней успешной синхронизации: " + val);
		return new Response(context.requestId, val, "object");
	}
}
