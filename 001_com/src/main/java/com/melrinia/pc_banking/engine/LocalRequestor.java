/*
 * Runs a request handler in-process. It looks up the handler by the request uid and puts the
 * client DB, the DAOs and this requestor into the request params for the call. The params are
 * stripped again afterwards, whatever the outcome.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CounterStore;

import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

/**
 * Отвечает за локальный запуск обработчиков запросов
 *
 */

public class LocalRequestor {
	private final Handler handler;

	public LocalRequestor() {
		try {
			// The checked exception from Handler's constructor is wrapped so that callers of this
			// constructor need no throws clause.
			this.handler = new Handler();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}
	
	@SuppressWarnings("rawtypes")
	public Response doLocalRequest(Request request) throws SinkerException {
		RequestHandler rh = handler.getRequestHandler(request.uid);
		CounterStore cstore = Handler.getClientDatabase();
		if (request.param == null) {
			request.param = new RequestParam();
		}
		// The client store and its DAO are added only when a client database exists, while the
		// main-database DAO is always added.
		if (cstore != null) {
			request.param.put("$client_db", cstore);
			request.param.put("$client_dao", DaoFactory.createDao(IJeevesDao.class, cstore));
		}
		request.param.put("$ibank_dao",  DaoFactory.createDao(IJeevesDao.class, Handler.getMainDatabase()));
		request.param.put("$local_requestor", this);
		Response response;
		try {
			response = rh.invoke(request);
		} catch (Exception e) {
			// Every exception, a SinkerException included, is rethrown with code 4 and only its
			// message. The original cause is not attached.
			throw new SinkerException(4, e.getMessage());
		} finally {
			// Runs on success and failure, so the injected objects never stay on the caller's
			// request. Removing a key that was never added is harmless.
			request.param.remove("$client_db");
			request.param.remove("$client_dao");
			request.param.remove("$ibank_dao");
			request.param.remove("$local_requestor");
		}
		Object responseData = null;
		if(response.data != null) {
			responseData = response.data;
		}
		// The response is rebuilt from the handler's uid, data, content type and warning.
		return new Response(response.uid, responseData, response.contentType, response.warnMsg);
	}
	

}
