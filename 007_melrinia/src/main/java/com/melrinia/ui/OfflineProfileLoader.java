/*
 * Returns the profile named by PID as an XML element renamed to "profile". It searches the client
 * database passed in the parameters first. If that holds none, it searches the iBank database,
 * which must then hold exactly one; a profile taken from there loses its filter and print
 * sections. Finally, a filter section is ensured and its empty ARCH_DAYS and DELETED_DAYS are
 * filled from iBank system properties.
 */
package com.melrinia.ui;

import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ChainedException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.Messages;
import com.melrinia.util.XmlElement;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.SystemProperty;

import java.util.Properties;

/**
 * Загрузчик профилей для офлайн-клиента.
 */
public class OfflineProfileLoader implements RequestHandler
{

	public boolean usesClientDb()
	{
		return true;
	}

	public Response handle(ServiceRequest request) throws ServiceException
	{
		Properties properties = request.parameters;
		XmlElement xml;
		SortableObjectSet objectSet;
		Profile profile;
		String name;
		boolean forClient;
		
		// The session is stored as an object under "$client_db"; getProperty would return null for
		// a non-string value, so plain get is used.
		DatabaseSession dataSession = (DatabaseSession) properties.get("$client_db");
		
		name = properties.getProperty("PID");
		SinkerServer.logMessage("[OfflineProfileLoader] : pid=" + name);
		
		if(name == null)
			throw new ServiceException(
					4, 
						Messages.getMessage("ParamNotFound", "PID"));

		try
		{
			SinkerServer.logMessage("[OfflineProfileLoader] : Handler.getClientDatabase() = " + dataSession);
			objectSet = dataSession.query(
					new ObjectQuery(Profile.class, "name=={0}").setParameter(0, name));
		
			forClient = false;
			// In the client database any number of matches above zero is accepted and the first
			// one is used.
			if(objectSet.size() == 0)
			{		
				objectSet = SinkerServer.getIbankDb().query(
								new ObjectQuery(Profile.class, "name=={0}").setParameter(0, name));

				SinkerServer.logMessage("[OfflineProfileLoader] : Получили " + objectSet.size() + " объект(ов) Profile из iBank.odb");

				// In iBank both zero and several matching profiles are rejected with
				// ClientsProfileNotFound.
				if(objectSet.size() != 1)
					throw new ServiceException(4,
								Messages.getMessage("ClientsProfileNotFound"));
				
				forClient = true;
			}
			
			profile = (Profile) objectSet.getObject(0);

			xml = new XmlElement().parse(profile.getContent());
			xml.setName("profile");

			/* Профиль взят из общей базы iBank - удаляем из него
			 * разделы фильтра и печати. */
			if (forClient)
			{
				// The filter section is removed before applyFilterDefaults runs, so an iBank
				// profile always gets a fresh filter whose two attributes come from system
				// properties.
				removeSection(xml, "filter");
				removeSection(xml, "print");
			}

			applyFilterDefaults(xml);

			SinkerServer.logMessage("[OfflineProfileLoader] : " + profile);
		}
		catch (ChainedException e)
		{
			SinkerServer.logError("OfflineProfileLoader: " + Messages.getMessage("ClientsOfflineProfileNotFound"), e);
			throw new ServiceException(
                    4, 
						Messages.getMessage("ClientsOfflineProfileNotFound"), e);
		}

		return new Response(request.queryName, xml, "object");
	}

	private void applyFilterDefaults(XmlElement xml) throws ChainedException
	{
		XmlElement filter = xml.getChild("filter");

		if (filter == null) {
			filter = new XmlElement("filter");
			xml.addChild(filter);
		}
		
		// With an empty default, an absent system property leaves ARCH_DAYS as "" rather than
		// unset.
		setDefaultIfEmpty(filter, "ARCH_DAYS", "documents.client.filter.exec.backdate", "");
		setDefaultIfEmpty(filter, "DELETED_DAYS", "documents.client.filter.deleted.backdate", "");
	}

	private void setDefaultIfEmpty(XmlElement xml, String name, String key, String defaultValue) throws ChainedException
	{
		String value = xml.getAttribute(name);

		// Whitespace-only values count as empty; any other existing value is kept and the property
		// is not read.
		if (value == null || value.trim().length() == 0)
			xml.setAttribute(name, lookupSystemProperty(key, defaultValue));
	}

	private void removeSection(XmlElement xml, String section)
	{
		XmlElement element = xml.getChild(section);

		if (element != null)
			xml.removeChild(element);
	}

	private String lookupSystemProperty(String name, String defaultValue) throws ChainedException
	{
		SortableObjectSet spSet = SinkerServer.getIbankDb().query(
				   new ObjectQuery(SystemProperty.class, "name=={0}").setParameter(0, name));

		// If several system properties share the name, the first object returned by the query is
		// used.
		if (spSet.size() != 0)
			defaultValue = ((SystemProperty) spSet.getObject(0)).value;
		
		return defaultValue;
	}

}
