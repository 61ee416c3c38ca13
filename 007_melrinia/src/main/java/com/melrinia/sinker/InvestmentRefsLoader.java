/*
 * Returns investment reference data. It queries InvestmentInfo records with no condition and
 * parses the xml field of the first one into an XmlElement, which is sent back as an "object"
 * response. A ChainedException from the query is turned into ServiceException code 4.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ChainedException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.Messages;
import com.melrinia.util.XmlElement;
import com.melrinia.sinker.core.InvestmentInfo;

public class InvestmentRefsLoader implements RequestHandler {

	public Response handle(ServiceRequest req) throws ServiceException {

		DatabaseSession db = (DatabaseSession) req.parameters.get("$client_db");
		try {
			XmlElement investmentXml = XmlElement.fromXml(
					((InvestmentInfo)db.query(new ObjectQuery(InvestmentInfo.class, null)).getObject(0)).xml );			
			return new Response(req.queryName, investmentXml, "object");
		} catch (ChainedException e) {
			throw new ServiceException(4, Messages.getMessage("CanNotLoadInvestmentRefs"), e);
		}

	}

	public boolean usesClientDb() {
		return true;
	}

}
