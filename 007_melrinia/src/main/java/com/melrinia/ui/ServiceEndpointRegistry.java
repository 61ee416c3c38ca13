/*
 * Registers two fixed endpoints by id with their paths and descriptions, and turns an id into a
 * request path under a service root.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.util.Hashtable;
import java.util.Properties;

/**
 *  Регистр endpoint'ов
 */


public class ServiceEndpointRegistry extends BankConnectionHandler
{ 
  
  /**
   * Both arguments are ignored; the mappings are always the same.
   */
  public void loadMappings(XmlElement x,Hashtable map) throws Exception
  {
     endpointPaths.put("SEND_EXT_AUTH_SMS","/protected/SendExtAuthSms");
     endpointDescriptions.put("SEND_EXT_AUTH_SMS","Отправка СМС с одноразовым паролем");

     endpointPaths.put("GET_AUTHENTICATION_FLICKER_CODE","protected/GetAuthenticationFlickerCode");
     endpointDescriptions.put("GET_AUTHENTICATION_FLICKER_CODE","Получение фликер кода для аутентификации AGSES картой");

     endpointIds.add("GET_AUTHENTICATION_FLICKER_CODE");
     endpointIds.add("SEND_EXT_AUTH_SMS");
     
     serviceRoot="";
     loaded=true;
  }

  public boolean containsName(String name,Properties p)
  {
      return(endpointPaths.containsKey(name));
  }
  
  protected String buildPath(String id, Properties p) throws Exception
  {
     String path = endpointPaths.getProperty(id);

     if(path==null) throw new Exception("Service with id="+id+" not found");
     
     // The root comes from the URL property of p when present, otherwise from the root value of
     // the transport element under init, and is kept in serviceRoot.
     if(p!=null && p.getProperty("URL")!=null)
        serviceRoot=p.getProperty("URL");
     else
     {
       XmlElement x =ThesaurusManager.getInstance().find("init").
         getChild("transport");
       serviceRoot=(String)x.getValue("root");
     } 
     
     // A leading slash on the path is dropped, so root api and path /protected/SendExtAuthSms give
     // /api/protected/SendExtAuthSms.
     return ("/"+serviceRoot+"/"+(path.startsWith("/")?path.substring(1):path));
  }
}
