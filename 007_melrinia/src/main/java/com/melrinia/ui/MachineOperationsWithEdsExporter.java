/*
 * Serves one request type in two modes, chosen by the GET_DATES parameter. One mode lists the
 * dates of an account's operations as JSON. The other writes the account's extract to the file
 * named by FILE and answers with a header of operator key ids. Both parse REQUEST_DATA with the
 * shared Gson, validate it, build an AccountExtractReport on the session stored under
 * "$client_db", and wrap any failure in ServiceException code 4.
 */
package com.melrinia.ui;

import com.melrinia.util.DatabaseSession;

import com.melrinia.service.Response;

import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.export.json.OperationsWithEdsDatesRequest;
import com.melrinia.sinker.export.json.OperationsWithEdsInfoRequest;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class MachineOperationsWithEdsExporter implements RequestHandler {

	@Override
	public Response handle(ServiceRequest request) throws ServiceException {
		Properties parms = request.parameters;
		// Boolean.valueOf is true only for "true" in any letter case; a missing or different value
		// selects the info export.
		if (Boolean.valueOf(parms.getProperty("GET_DATES"))) {
			return exportOperationsByDates(parms, request.queryName);
		} else {
			return exportOperationsInfo(parms, request.queryName);
		}
	}

	private Response exportOperationsByDates(Properties parms, String queryName) throws ServiceException {
		try {
			Gson gson = JsonSupport.getGson();
			OperationsWithEdsDatesRequest req = gson.fromJson(parms.getProperty("REQUEST_DATA"),
					OperationsWithEdsDatesRequest.class);
			req.validate();
			AccountExtractReport report = new AccountExtractReport((DatabaseSession) parms.get("$client_db"),
					req.accountId);
			List dates = report.listDates(req.beginDate, req.endDate);
			return new Response(queryName, gson.toJson(dates), "object");
		} catch (Exception e) {
			throw new ServiceException(4,
					Messages.getMessage("MachineExportOperationsWithEdsError"), e);
		}
	}

	private Response exportOperationsInfo(Properties parms, String queryName) throws ServiceException {
		try {
			Gson gson = JsonSupport.getGson();
			OperationsWithEdsInfoRequest req = gson.fromJson(parms.getProperty("REQUEST_DATA"),
					OperationsWithEdsInfoRequest.class);
			req.validate();
			// The extract is built in memory first, so a failure inside writeExtract happens
			// before the output file is opened.
			try (ByteArrayOutputStream from = new ByteArrayOutputStream()) {
				AccountExtractReport report = new AccountExtractReport((DatabaseSession) parms.get("$client_db"),
						req.accountId);
				Set<String> operKeyIds = report.writeExtract(req.saldoDate, from);
				// A missing FILE property leads to new File(null), whose NullPointerException ends
				// up wrapped in the ServiceException.
				String fileName = parms.getProperty("FILE");
				try (FileOutputStream to = new FileOutputStream(new File(fileName))) {
					to.write(from.toByteArray());
				}
				Map<String, String> header = new HashMap<>();
				// Ids are joined with ";", for example {A, B} becomes "A;B", in the Set's
				// iteration order.
				header.put("OPERATOR_KEY_IDS", StringUtils.join(operKeyIds, ";"));
				EncodedText method = new EncodedText();
				method.add("HEADER", header, "");
				return new Response(queryName, method, "raw-doc");
			}
		} catch (Exception e) {
			throw new ServiceException(4,
					Messages.getMessage("MachineExportOperationsWithEdsError"), e);
		}
	}

	@Override
	public boolean usesClientDb() {
		return true;
	}

}
