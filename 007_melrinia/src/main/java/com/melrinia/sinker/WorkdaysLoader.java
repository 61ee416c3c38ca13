package com.melrinia.sinker;

import com.melrinia.ui.WorkingDays;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.Messages;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class WorkdaysLoader implements RequestHandler
{

	/**
	 * Обработчик запросов, связанных с рабочими днями.
	 *
	 * Каждый запрос обязан хранить REQUEST_TYPE, в котором
	 * содержится одна из видов операций с датами:
	 *
	   <ul type="disc">
	   <li> {@code CHECK_IS_WORKDAY}: определить, является ли день CHECK_DATE рабочим? </li>
	   <li> {@code GET_WORKDAYS_AMOUNT}: найти количество рабочих дней между 
	   					BEGIN_DATE и END_DATE. </li>
	   </ul>
	 *
	 * Все даты передаются как строки, в формате "dd.MM.yyyy".
	 */
	public Response handle(ServiceRequest request) throws ServiceException
	{
		// A new SimpleDateFormat per call avoids sharing it between requests, since it is not
		// thread-safe. It is lenient by default, so an out-of-range day rolls over instead of
		// failing.
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		Properties properties = request.parameters;
		String request_type = properties.getProperty("REQUEST_TYPE");

		try
		{
			// A null REQUEST_TYPE makes the switch throw NullPointerException. That ends up as
			// CanNotGetWorkdays, not UnknownRequestType.
			switch (request_type)
			{
				case "CHECK_IS_WORKDAY" :
					// A missing or unparsable date fails here and is reported through the catch
					// below.
					Date checkDate = format.parse(
								properties.getProperty("CHECK_DATE"));

					// The result is sent as the string "true" or "false".
					return new Response(
								request.queryName,
								String.valueOf(WorkingDays.isWorkingDay(checkDate)),
								"object");

				case "GET_WORKDAYS_AMOUNT" :
					Date firstDate = format.parse(
							properties.getProperty("BEGIN_DATE"));
					Date lastDate = format.parse(
							properties.getProperty("END_DATE"));

					return new Response(
							request.queryName,
							String.valueOf(WorkingDays.countWorkingDays(firstDate, lastDate)),
							"object");

				default :
					throw new ServiceException(4, 
							Messages.getMessage("UnknownRequestType", request_type));
			}
		}
		catch(Exception e)
		{
			// This also catches the UnknownRequestType exception thrown above. That exception
			// becomes the cause of a CanNotGetWorkdays error.
			throw new ServiceException(4, 
					Messages.getMessage("CanNotGetWorkdays"), e);
		}		
	}

	public boolean usesClientDb()
	{
		return true;
	}
	
}
