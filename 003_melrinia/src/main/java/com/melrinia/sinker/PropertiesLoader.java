/*
 * Sends the client a fixed set of system properties as XML. load reads every SystemProperty from
 * the main database and keeps those whose name is on its list of 22 names. Each kept property
 * becomes a property element with name and value attributes inside properties inside xml.
 */
package com.melrinia.sinker;

import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.XmlElement;
import com.melrinia.sinker.core.SystemProperty;

import java.util.Enumeration;

public class PropertiesLoader implements DataLoader {

    @Override
    public boolean isReusable() { return true; }
    
    @Override
    public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
      
      SortableObjectSet preparedProperties = null;

      XmlElement xml = new XmlElement("xml");
      XmlElement properties = new XmlElement("properties");
      // Only these names are passed on; any other property stored in the database is left out of
      // the response.
      String[] propertiesName = {
      	"certificate.print.bank_name",
        "certificate.print.system_name",
        "certificate.print.app_num",
        "certificate.print.copies",
        "certificate.company.print.head",
        "documents.rubles_transfer.enable_budget_control",
        "documents.payment.enable_budget_control",
        "haron.default_bic",
        "haron.check_account",
        "haron.password",
        "onlyCertCrypto",
        "client.crypto.type",
        "client.usbtoken.support",
        "documents.payment.num_doc.length",
        "license.service.company.struct_pay",
        "pcbanking.shortcut.bank.name",
        "certificate_privileges.can_print",
        "certificate_privileges.company.doc_name",
        "certificate_privileges.company.print.head",
        "certificate_security.can_print",
        "pcbanking.statements_number",
        "registrator.accounts.currencies"
        };
        
		    int length = propertiesName.length;
        
        try {
      		// A null condition selects every SystemProperty, and the name list is applied
      		// afterwards in memory.
      		preparedProperties = Handler.getMainDatabase().query (new 
          ObjectQuery (SystemProperty.class, null));
          
        	// With no properties stored, the response still holds an empty properties element.
        	if (preparedProperties.size() != 0) {
            Handler.writeLog("PropertiesLoader: системных свойств - " + 
            preparedProperties.size());
            Enumeration en = preparedProperties.enumerate();
            // Elements follow the order of the query result, not of the name list, and a name
            // stored twice appears twice.
            while(en.hasMoreElements()) {
              SystemProperty sp = (SystemProperty)en.nextElement();
              for (int i=0; i < length; i++) {
              	if (sp.name.equals(propertiesName[i])) {
                  XmlElement property = new XmlElement("property");
                  property.setAttribute("name", sp.name);
                  property.setAttribute("value", sp.value);
                  properties.addChild(property);
            		break;
                }
          	}
          }
      	}
      	xml.addChild(properties);
      } 
      catch(DocSyncException e) {
          // A database failure is logged and rethrown as SinkerException with code 4, keeping the
          // cause.
          Handler.writeLog("PropertiesLoader: " + 
              Messages.getMessage("SystemPropertiesNotFound"), e);

          throw new SinkerException(4, 
              Messages.getMessage("SystemPropertiesNotFound"), e);
      }
      
   	  return new ServiceResponse(request.uid, xml, "xml");  
    }
	
}
