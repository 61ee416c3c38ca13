/*
 * Answers a request by reading the client's information record from the client database session
 * passed under "$client_db" and returning that record's content wrapped in an XML element. It also
 * queries certificate records, and if there are none it attaches a "synchronize first" notice to
 * the otherwise normal response. A failed query or an empty result becomes a ServiceException with
 * code 4.
 */
package com.melrinia.sinker;

import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.XmlElement;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientInfo;

class ClientInfoLoader implements RequestHandler {
	
	public boolean usesClientDb() {
		return true;
	}

	public Response handle(ServiceRequest req) throws ServiceException {
		DatabaseSession clientDb = (DatabaseSession) req.parameters.get("$client_db");
		SortableObjectSet res;
		String attention = null;
		
		try {
			res = clientDb.query(new ObjectQuery(ClientInfo.class, null));
			SortableObjectSet cis = clientDb.query(new ObjectQuery(CertificateInfo.class, null));
			if(cis.size() == 0) {
				attention = Messages.getMessage("NeedToSynchronize");
			}
		} catch(ChainedException ce) {
			SinkerServer.logError("При получении ClientInfo", ce);
			throw new ServiceException(4, Messages.getMessage("ClientInfoNotFound"),ce);
		}
		if(res.size() == 0) {
			throw new ServiceException(4, Messages.getMessage("ClientInfoNotFound"));
		}
		// Only the first record is used; any further client info records are ignored.
		ClientInfo ci = (ClientInfo)res.getObject(0);

		XmlElement el = new XmlElement();
		el.setContent(ci.content);
		return new Response(req.queryName, el, "object", attention); 
	}

}
