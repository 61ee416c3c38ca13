/*
 * Returns the stored bytes of an XLS template, looked up by the NAME request parameter. The
 * template is read from the bank database returned by SinkerServer.getIbankDb, with a fixed
 * application name. The response is typed "xls". A missing name, a missing schema, a count other
 * than one and a database failure each end in ServiceException with code 4.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.XLSTemplate;
import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.ServiceRequest;

import java.util.Properties;

/**
 * Загружает содержимое XLS-шаблона по его имени
 */
public class XlsTemplateLoader implements RequestHandler {
	public boolean usesClientDb() {
		return true;
	}

	public Response handle(ServiceRequest request)
			throws ServiceException {
		Properties parameters = request.parameters;
		// The bank database is used here, not the request's "$client_db" session.
		DatabaseSession session = SinkerServer.getIbankDb();
		String name = parameters.getProperty("NAME");
		SinkerServer.logMessage("[XLSTemplateLoader] : XLSTemplate name = "
				+ name);
		if (name == null) {
			throw new ServiceException(
					4, Messages
							.getMessage("ParamNotFound", "ID"));
		}

		return new Response(request.queryName, loadTemplate(
				session, name), "xls");
	}

	private byte[] loadTemplate(DatabaseSession session, String name)
			throws ServiceException {
		byte[] content = null;
		try {
			// The schema list is checked first, so the query runs only when the store knows the
			// XLSTemplate class.
			if (!session.listSchemas().contains(XLSTemplate.class.getName())) {
				SinkerServer.logMessage("XLSTemplateLoader: "
						+ Messages.getMessage("XLSTemplateNotFound"));
				throw new ServiceException(4,
						Messages.getMessage("XLSTemplateNotFound"));
			}
			ObjectQuery query = new ObjectQuery(XLSTemplate.class,
					"name=={0} && appName=={1}");
			query.setParameter(0, name);
			query.setParameter(1, "Thoth");
			SortableObjectSet records = session.query(query);
			int count = records.size();
			SinkerServer.logMessage("[XLSTemplateLoader] : XLSTemplate count = "
					+ count);
			// Exactly one match is required; zero matches and several matches are both reported as
			// not found.
			if (count != 1) {
				SinkerServer.logMessage("XLSTemplateLoader: "
						+ Messages.getMessage("XLSTemplateNotFound"));
				throw new ServiceException(4,
						Messages.getMessage("XLSTemplateNotFound"));
			}
			content = ((XLSTemplate) records.getObject(0)).content;
		} catch (ChainedException e) {
			SinkerServer.logError("XLSTemplateLoader: "
					+ Messages.getMessage("XLSTemplateNotFound"), e);
			throw new ServiceException(4, Messages
					.getMessage("XLSTemplateNotFound"), e);
		}
		return content;
	}
}
