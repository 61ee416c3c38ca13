/*
 * Loads a Reference by the numeric ID parameter and returns its getzHistory() value as an "object"
 * response, or an empty string when that value is null. The database comes from resolveClient.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.Reference;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;

import java.util.Properties;

public class RecipientHistoryLoader implements DataLoader {
	
	@Override
	public boolean isReusable() {
		return true;
	}
	
	@Override
	public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
		
		DatabaseConnection clientDatabase = resolveClient(request.params);
		
		String id = request.params.getProperty("ID");
		
		if (id == null)
			throw new SinkerException(4, Messages.getMessage("ParamNotFound", "ID"));

		try {
			// ID must parse as a decimal number; a non-numeric value throws NumberFormatException,
			// which the catch below does not handle.
			Reference reference = (Reference)clientDatabase.load(new Long(id));
			String zUserList = reference.getzHistory();
			if (zUserList == null)
				zUserList = "";
			
			return new ServiceResponse(request.uid, zUserList, "object");
		} catch (DocSyncException ex) {
			Handler.writeLog("RecipientHistoryLoader: " + Messages.getMessage("CanNotLoadDocument"), ex);
			throw new SinkerException(4, Messages.getMessage("CanNotLoadDocument"), ex);
		}
	}
	
	/**
	 * When SUBCLIENT_ID is present, the sub-database for that id is used and "$client_db" is
	 * ignored.
	 */
	private DatabaseConnection resolveClient(Properties params) {
		String subId = params.getProperty("SUBCLIENT_ID");
		if (subId == null)
			return (DatabaseConnection) params.get("$client_db");
		return Handler.getSubDatabase(subId);
	}
}
