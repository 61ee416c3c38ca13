/*
 * Handles a letter export request. It takes the database session from the "$client_db" parameter
 * and exports document DOC_ID into memory with DocumentExporter3. The bytes are then written to
 * the file named by FILE. The response is an EncodedText with a HEADER entry, which holds the
 * attachment list as JSON when the exporter returns one.
 */
package com.melrinia.ui;

import com.melrinia.util.DatabaseSession;

import com.melrinia.service.Response;

import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LetterExportHandler implements RequestHandler {
	
	public boolean usesClientDb() {
		// Returns true, declaring that this handler works with the client database; the session
		// itself is read from the request parameters below.
		return true;
	}

	public Response handle(ServiceRequest request)
			throws ServiceException {
		
		Properties parameters = request.parameters;
		DatabaseSession clientDb = (DatabaseSession) parameters.get("$client_db");
		try {
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				String fileName = parameters.getProperty("FILE");
				// A missing or non-numeric DOC_ID throws NumberFormatException, which is reported
				// through the catch below.
				DocumentExporter3 docExporter =
					new DocumentExporter3(clientDb, Long.parseLong(parameters.getProperty("DOC_ID")));
				List attachments = docExporter.export(fileName, baos);
				Map header = new HashMap();
				// A null attachment list leaves HEADER as an empty map, with no ATTACHMENTS key.
				if(attachments != null ){
					Gson gson = new Gson();
					header.put("ATTACHMENTS", gson.toJson(attachments));
				}
				
				EncodedText zip = new EncodedText();
				zip.add("HEADER", header, "");									
				// The file is written only after the whole export has succeeded, at the path given
				// by FILE, relative to the working directory.
				try (FileOutputStream fos = new FileOutputStream(new File(fileName))) {
					fos.write(baos.toByteArray());
				}
				return new Response(
					request.queryName, 
					zip,
					"object");
			}
		} catch (Exception e) {
			// Any failure becomes a ServiceException with code 4 and the generic export error
			// message, with the cause attached.
			throw new ServiceException(4,
				Messages.getMessage("MachineErrorExportLetter"), e);
		}
	}
}
