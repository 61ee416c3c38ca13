/*
 * Answers a card-operations request in one of two modes: a batch mode driven by request.data, a
 * Vector of DefaultContent entries carrying CID, BDATE and EDATE, and a single-card mode driven by
 * the request's parameter properties. Both modes choose a database per card through
 * Handler.getSubDatabase, look up account information with the inherited lookup methods and build
 * the operation list with the inherited buildOperations. Batch mode returns a vector of headers
 * and groups typed "object"; single mode returns the ContentResult typed "list".
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.CCExtractLoader;
import com.melrinia.sinker.ContentResult;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class CcOperationsLoader extends CCExtractLoader {

    public CcOperationsLoader() {
	}

	@Override
	public ServiceResponse load(ServiceRequest3 request) throws SinkerException { 
		Properties props = request.params;
		// Per card, the reply holds a header with code "0" followed by its ContentGroup. A
		// failing card adds only a header with code "4" and the message, so readers must check the
		// code before taking a result.
		if (request.data != null) { //если запросили сразу много операций по картам
			Vector cids = null;
			Vector ret = new Vector();

			if (request.data instanceof Vector) {
				cids = (Vector) request.data;
			}
			for (Enumeration en = cids.elements(); en.hasMoreElements(); ) {
				// The header is created before the try so the catch block can still fill it in and
				// add it for this card.
				DefaultContent header = new DefaultContent("");
				try {
					DefaultContent field = (DefaultContent) en.nextElement();
					String bDate = (String)field.getFieldValue("BDATE");
					// An empty date string is turned into null, the same treatment the single-card
					// path gives its dates.
					if (bDate != null && bDate.length() == 0) bDate = null;
					String eDate = (String)field.getFieldValue("EDATE");
					if (eDate != null && eDate.length() == 0) eDate = null;
					/*
					 * достаем из селектора БД клиента по CID, иначе берем БД из параметров запроса
					 */
					DatabaseConnection db = Handler.getSubDatabase((String)field.getFieldValue("CID"));
					// When the CID has no database of its own, the client database from the
					// $client_db property is used instead.
					if (db == null) {
						db = (DatabaseConnection)props.get("$client_db");
					}

					// Batch mode passes an empty operation type and the card entry itself, and the
					// account is found from that entry rather than from bic and account number.
					ContentResult loadres = buildOperations(db, bDate, eDate, "", findAccountInfoById(db, field), field);
					ContentGroup result = new ContentGroup(loadres.header, loadres.rows);
					header.add("code", "0");
					ret.addElement(header);
					ret.addElement(result);
				} catch (Exception e) {
					Handler.writeLog("CCExtractLoader: "+Messages.getMessage("CanNotGetCCOpers"), e);
					header.add("code", "4");
					header.add("msg", e.getMessage());
					ret.addElement(header);
				}
			}
			return new ServiceResponse(request.uid, ret, "object");
		} else {//а если по одной карте
			String cid = props.getProperty("CID");
			if (cid == null)
				throw new SinkerException(4, Messages.getMessage("ParamNotFound", "CID"));

			DatabaseConnection db = Handler.getSubDatabase(cid);
			// Unlike batch mode there is no fallback to $client_db here: a CID without its own
			// database yields an empty string as the response.
			if (db == null) return new ServiceResponse(request.uid, "", "object");

			// accs, bic and TYPE are required and raise code 4 when absent; bDate, eDate and cur
			// are optional, and an empty value counts as absent.
			String bDate = props.getProperty("bDate");
			if (bDate != null && bDate.length() == 0) bDate = null;
			String eDate = props.getProperty("eDate");
			if (eDate != null && eDate.length() == 0) eDate = null;
			String accs = props.getProperty("accs");
			if (accs == null)
				throw new SinkerException(4, Messages.getMessage("ParamNotFound", "accs"));
			String bic = props.getProperty("bic");
			if (bic == null)
				throw new SinkerException(4, Messages.getMessage("ParamNotFound", "bic"));
			String currency = props.getProperty("cur");
			if (currency != null && currency.length() == 0) currency = null;
			String type = props.getProperty("TYPE");
			if (type == null)
				throw new SinkerException(4, Messages.getMessage("ParamNotFound", "TYPE"));
			AccountInfo info;
			try {
				info = findAccountInfo(db, bic, accs, currency);
			} catch (Exception e) {
				Handler.writeLog("CCExtractLoader: "+Messages.getMessage("CanNotGetCCOpers"), e);
				throw new SinkerException(4, Messages.getMessage("CanNotGetOpers"), e);
			}
			// No card entry is passed here, so the operations come only from the account found by
			// bic, accs and currency.
			ContentResult result = buildOperations(db, bDate, eDate, type, info, null);
			return new ServiceResponse(request.uid, result, "list");
		}
	}
}
