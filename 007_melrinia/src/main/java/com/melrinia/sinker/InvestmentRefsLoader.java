package com.melrinia.sinker;

import com.melrinia.ui.DataSession;
import com.melrinia.ui.ChainedException;
import com.melrinia.ui.ObjectQuery;
import com.melrinia.ui.NamedValue2;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.Messages;
import com.melrinia.util.XmlElement;
import com.melrinia.sinker.core.InvestmentInfo;

public class InvestmentRefsLoader implements RequestHandler {

	public NamedValue2 handle(ServiceRequest req) throws ServiceException {

		DataSession db = (DataSession) req.parameters.get("$client_db");
		try {
			XmlElement investmentXml = XmlElement.fromXml(
					((InvestmentInfo)db.query(new ObjectQuery(InvestmentInfo.class, null)).get(0)).xml );			
			return new NamedValue2(req.queryName, investmentXml, "object");
		} catch (ChainedException e) {
			throw new ServiceException(4, Messages.get("CanNotLoadInvestmentRefs"), e);
		}

	}

	public boolean usesClientDb() {
		return true;
	}

}
