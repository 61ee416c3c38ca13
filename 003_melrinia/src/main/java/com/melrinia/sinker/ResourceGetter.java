package com.melrinia.sinker;

import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.Messages;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;

/**
 * Служит для получения ресурсов. В параметрах запроса указываются: RID - идентификатор
 * ресурса, LOC - язык, на котором запрашиваем ресурс и APP_NAME - имя
 * приложения, к которому принадлежит ресурс.
 *
 */
class ResourceGetter implements DataLoader {

	@Override
	public boolean isReusable() {
		return false;
	}

	@Override
	public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
		ServiceResponse result = null;
		try {
			// request2 is the same object as request, so this overwrites the caller's uid as well;
			// the parameters read below are unaffected.
			ServiceRequest3 request2 = request;
			// запрос передаётся дальше как GET_RESOURCES
			request2.uid = "GET_RESOURCES";

			Response answer = TransportEngine.getInstance().send(
				new ServiceRequest(null, request2.uid, request2.params, request2.data));
			result = new ServiceResponse(answer.uid, answer.data, answer.contentType, answer.warnMsg);
		} catch (Exception ex) {
			Handler.writeLog("При получении ресурса", ex);
			throw new SinkerException(4,
				ex.getMessage(), ex);
		}
		// An error from the component arrives as an Exception in data rather than being thrown, so
		// it is converted to SinkerException code 4 with RID, LOC and APP_NAME in the message.
		if(result.data instanceof Exception) {
			Handler.writeLog("При получении ресурса", (Exception) result.data);
			String[] params = {request.params.getProperty("RID"),
				request.params.getProperty("LOC"), request.params.getProperty("APP_NAME")};
			throw new SinkerException(4,
				Messages.getMessage("CanNotLoadResource", params));
		}
		// The response is always re-labelled GET_RESOURCE with kind "entity", whatever uid the
		// request came in with.
		result = new ServiceResponse("GET_RESOURCE", result.data, "entity");
		return result;
	}

}
