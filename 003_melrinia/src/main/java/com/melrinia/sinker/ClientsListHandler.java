/*
 * Answers a client-list request with a result whose header holds one empty Filter entry and whose
 * rows come from Handler.getClients(), logs that result, and returns it under the request's uid as
 * a list.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;

/**
 * Возвращает список типизированных клиентов.
 *
 */
public class ClientsListHandler implements DataLoader {

	@Override
	public boolean isReusable() {
		return true;
	}
	
	/**
	 * Выбрать список клиентов.
	 */
	@Override
	public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
		ContentResult cr = new ContentResult();
		cr.header = new DefaultContent("");
		cr.header.add("Filter", "");
		cr.rows = Handler.getClients();

		Handler.writeLog("[GetClientsList] : Получен список клиентов: " + cr);
		return new ServiceResponse(request.uid, cr, "list");
	}

}
