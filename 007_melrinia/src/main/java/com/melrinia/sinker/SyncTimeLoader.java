/*
 * Answers a time query with a string from DateUtils.formatWithTimeZone: the Synchronizer's last
 * sync time when TYPE is SYNCH_TIME, otherwise the current time.
 */
package com.melrinia.sinker;

import com.melrinia.ui.DateUtils;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;

import java.util.Date;
import java.util.Properties;

class SyncTimeLoader implements RequestHandler
{

	public boolean usesClientDb()
	{
		return true;
	}

	public Response handle(ServiceRequest request)
	{
		String type = null;
		String result = null;

		Properties params1 = request.parameters;
		if (params1 != null)
		{
			type = params1.getProperty("TYPE");
		}

		// A missing parameter set or TYPE takes the current-time branch, and with SYNCH_TIME but
		// no recorded sync the result is null.
		if ("SYNCH_TIME".equals(type))
		{
			Date date = Synchronizer.getLastSyncTime();
			if (date != null)
			{
				result = DateUtils.formatWithTimeZone(date);
			}
		}
		else
		{
			result = DateUtils.formatWithTimeZone(new Date());
		}

		return new Response(request.queryName, result, "object");
	}
}
