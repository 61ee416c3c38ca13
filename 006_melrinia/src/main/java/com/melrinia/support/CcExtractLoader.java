/*
 * Serves client account extracts in two request shapes. When the request carries a payload, it
 * handles each element separately and returns a list of status and extract entries. Without a
 * payload, it reads a single query from the request properties and returns one extract. Both paths
 * resolve a client sub-database first, turn empty dates into null and call loadAccountInfo before
 * loadExtract.
 */
package com.melrinia.support;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.CCOperationLoader;
import com.melrinia.sinker.ClientsQuery;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Client' extract content by account
 */
public class CcExtractLoader extends CCOperationLoader {
	@Override
	public Response load(RequestContext context) throws SinkerException {
		Properties params = context.properties;

		// Batch mode: a successful element adds a status entry with code 0 followed by its
		// ExtractEntry. Any exception adds only a status entry with code 4 and the message, so one
		// failing element does not stop the rest.
		if (context.payload != null) {
			Vector coll1 = null;
			Vector coll = new Vector();

			if (context.payload instanceof java.util.Vector) {
				coll1 = (Vector) context.payload;
			}
			Enumeration e = coll1.elements();
			while (e.hasMoreElements()) {
				DefaultContent ew = new DefaultContent("");
				try {
					DefaultContent val = (DefaultContent) e.nextElement();
					String bDate = (String) val.getFieldValue("BDATE");
					// An empty date string is treated like an absent one, so loadExtract receives
					// null in both cases.
					if ((bDate != null) && (bDate.length() == 0)) {
						bDate = null;
					}
					String eDate = (String) val.getFieldValue("EDATE");
					if ((eDate != null) && (eDate.length() == 0)) {
						eDate = null;
					}
					DocStorage subDB = Handler.getSubDatabase((String) val.getFieldValue("CID"));
					// When no sub-database is found for the element's CID, the store held under
					// "$client_db" in the request properties is used instead.
					if (subDB == null) {
						subDB = (DocStorage) params.get("$client_db");
					}
					// Batch mode passes an empty direction type and the element itself, while
					// single mode passes TYPE and null.
					ClientsQuery extract1 = loadExtract(subDB, bDate, eDate, "", loadAccountInfo(subDB, val), val);
					ExtractEntry extract = new ExtractEntry(extract1.operations, extract1.summary);
					ew.add("code", "0");
					coll.addElement(ew);
					coll.addElement(extract);
				} catch (Exception err) {
					Handler.writeLog("CCExtractLoader: " + IconFactory.localize("CanNotGetCCOpers"), err);
					ew.add("code", "4");
					ew.add("msg", err.getMessage());
					coll.addElement(ew);
				}
			}
			return new Response(context.requestId, coll, "object");
		} else {
			// Single mode requires CID, accs, bic and TYPE and throws SinkerException code 4 if
			// any is absent. bDate, eDate and cur are optional, and empty values become null.
			String clientID = params.getProperty("CID");
			if (clientID == null) {
				throw new SinkerException(4, IconFactory.localize("ParamNotFound", "CID"));
			}
			DocStorage subDB = Handler.getSubDatabase(clientID);
			// An unknown client gives an empty-string response rather than an error.
			if (subDB == null) {
				return new Response(context.requestId, "", "object");
			}
			String bDate = params.getProperty("bDate");
			if ((bDate != null) && (bDate.length() == 0)) {
				bDate = null;
			}
			String eDate = params.getProperty("eDate");
			if ((eDate != null) && (eDate.length() == 0)) {
				eDate = null;
			}
			String accNum = params.getProperty("accs");
			if (accNum == null) {
				throw new SinkerException(4, IconFactory.localize("ParamNotFound", "accs"));
			}
			String bic = params.getProperty("bic");
			if (bic == null) {
				throw new SinkerException(4, IconFactory.localize("ParamNotFound", "bic"));
			}
			String cur = params.getProperty("cur");
			if ((cur != null) && (cur.length() == 0)) {
				cur = null;
			}
			String dirType = params.getProperty("TYPE");
			if (dirType == null) {
				throw new SinkerException(4, IconFactory.localize("ParamNotFound", "TYPE"));
			}
			AccountInfo info;
			// A failed account lookup is logged and rethrown as code 4, with the original
			// exception as the cause.
			try {
				info = loadAccountInfo(subDB, bic, accNum, cur);
			} catch (Exception e) {
				Handler.writeLog("CCExtractLoader: " + IconFactory.localize("CanNotGetCCOpers"), e);
				throw new SinkerException(4, IconFactory.localize("CanNotGetOpers"), e);
			}
			ClientsQuery extract = loadExtract(subDB, bDate, eDate, dirType, info, null);
			return new Response(context.requestId, extract, "list");
		}
	}
}
