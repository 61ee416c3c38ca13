/*
 * Builds one list response that merges documents from several client databases. The client IDs
 * come from the semicolon-separated CLIENTS request parameter, or from Handler.getSubClientIDs()
 * when it is absent. Each client that has a database gets its own DocumentListFilter built from
 * prop, the status IDs and the user ID, and its documents are loaded, tagged with the client ID
 * and appended to the shared rows. The header then records the document type and the Filter
 * property.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.ContentResult;
import com.melrinia.sinker.DocumentListFilter;
import com.melrinia.sinker.DocumentListLoader;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;

import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ClientListReport extends DocumentListLoader {

	@Override
	public boolean isReusable() {
		return true;
	}

	@Override
	protected ServiceResponse buildResponse(Properties prop, String userID, Integer[] statusIDs,
			Hashtable pts, ServiceRequest3 request) throws SinkerException {
		ContentResult result = new ContentResult();
		result.rows = new Vector();
		String clientsList = request.params.getProperty("CLIENTS");
		String[] clientsIDs = null;
		// StringTokenizer skips empty tokens, so "a;;b" yields the two IDs "a" and "b", and
		// countTokens sizes the array to match.
		if (clientsList != null){
			StringTokenizer st = new StringTokenizer(clientsList, ";");
			clientsIDs = new String[st.countTokens()];
			int i = 0;
			while (st.hasMoreTokens()) {
				clientsIDs[i++] = st.nextToken();
			}
		} else {
			clientsIDs = Handler.getSubClientIDs();
		}
		String docType = prop.getProperty("DT");
		
		for (int i = 0; i < clientsIDs.length; i++) {
			String clientID = clientsIDs[i];
			DatabaseConnection dc = Handler.getSubDatabase(clientsIDs[i]);
			// A client with no database connection is skipped and adds no rows to the result.
			if (dc != null){
			DocumentListFilter flt = new DocumentListFilter();
			flt.filterId = prop.getProperty("FilterId");
			flt.statuses = statusIDs;
			flt.query = userID;
			flt.linksMode = prop.getProperty("LINKS", "no_filter");
			Vector docs = loadDocuments(dc, docType, pts, flt, null);
			for (int j = 0; j < docs.size(); j++) {
				DefaultContent cont = (DefaultContent) docs.elementAt(j);
				// The CID value lets rows from different clients be told apart once they are
				// merged into one list.
				cont.add("CID", clientID);
				result.rows.addElement(cont);
			}
		}
		}
		result.header = new DefaultContent(docType);
		String filter = prop.getProperty("Filter");
		result.header.add("Filter", filter);
		result.header.add("CT", docType);
		return new ServiceResponse(request.uid, result, "list");
	}

}
