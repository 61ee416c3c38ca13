/*
 * Builds an XML list of the handler's registered services inside <map>. Each name fills the
 * url-pattern, desc and id attributes of a <service> element, and names in
 * CacheConfig.uncachedServices also get cache="off". An <offline> child carrying the offline
 * version is then added.
 */
package com.melrinia.sinker;

import com.melrinia.util.CacheConfig;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.XmlElement;

import java.util.Enumeration;

/**
 * Класс предназначен для получения списка
 * сервисов, зарегистрированных на сервере синхронизации.
 */
public class ServiceListHandler implements DataLoader
{

  @Override
  public boolean isReusable()
  {
    return false;
  }

  @Override
  public ServiceResponse load(ServiceRequest3 request) throws SinkerException
  {
    StringBuffer buf = new StringBuffer();
    buf.append("<map>");
    // The handler is taken from params under "$handler".
    Enumeration services = ((Handler) request.params.get("$handler")).getServices();
    while (services.hasMoreElements())
    {
      String service = (String) services.nextElement();
      buf.append("<service url-pattern=\"");
      buf.append(service);
      buf.append("\" desc=\"");
      buf.append(service);
      buf.append("\" id=\"");
      buf.append(service);
      if (CacheConfig.uncachedServices.contains(service))
        buf.append("\" cache=\"off");
      buf.append("\"/>");
    }
    buf.append("</map>");

    XmlElement responseXml = new XmlElement();
    responseXml.setContent(buf.toString());

    XmlElement offlineNode = new XmlElement("offline");
    try
    {
      // If the offline version cannot be read, the whole response fails with code 4, even though
      // the service list is already built.
      offlineNode.setAttribute("version", Handler.getOfflineVersion());
    }
    catch (DocSyncException e)
    {
      Handler.writeLog("[GetServices] : " + Messages.getMessage("CanNotGetServiceList"), e);
      throw new SinkerException(4, Messages.getMessage("CanNotGetServiceList"), e);
    }
    responseXml.addChild(offlineNode);

    return new ServiceResponse(request.uid, responseXml, "xml");
  }
}
