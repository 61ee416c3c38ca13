package com.melrinia.ui;

import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;

import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.core.ClientInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the export data from the client database (ClientInfo) and the common card types
 * reference.
 */
public class DatabaseQueryService implements QueryService {

   private DatabaseSession database;

   public DatabaseQueryService(DatabaseSession database) {
      this.database = database;
   }

   public Map getColumns() throws Exception {
      SimpleDateFormat dotDateFormat = new SimpleDateFormat("dd.MM.yyyy");
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
      ResourceNode client = loadClientInfo();
      Map data = new HashMap();
      data.put("FORMING_DATE", formatter.format(new Date(System.currentTimeMillis())));

      ResourceNode salaryProject = client.lookupChild("SalaryProject");
      // The agreement number and date are required: nothing is written without them.
      String agreementNum = attribute(salaryProject, "AGREEMENT_NUM");
      if (agreementNum == null || agreementNum.length() == 0) {
         throw new ServiceException(4, Messages.getMessage("NoAgreementNum"));
      }
      data.put("AGREEMENT_NUM", agreementNum);

      String agreementDate = attribute(salaryProject, "AGREEMENT_DATE");
      if (agreementDate == null || agreementDate.length() == 0) {
         throw new ServiceException(4, Messages.getMessage("NoAgreementDate"));
      }
      try {
         data.put("AGREEMENT_DATE", formatter.format(dotDateFormat.parse(agreementDate)));
      } catch (ParseException e) {
         throw new RuntimeException(Messages.getMessage("InvalidDateFormat", agreementDate));
      }

      data.put("NAME", attribute(client, "NAME"));
      data.put("INN", attribute(client, "INN"));
      return data;
   }

   public Map getFormattedColumns() throws Exception {
      Properties props = new Properties();
      props.put("$client_db", database);
      props.put("SID", "1.common_card_types");
      ServiceRequest request = new ServiceRequest(null, null, props, null);
      RecordSet cardTypes = (RecordSet) new ReferenceContentsLoader().handle(request).getData();
      Map names = new HashMap();
      // Records are named by the card type's external id.
      Iterator itr = cardTypes.values().iterator();
      while (itr.hasNext()) {
         ParameterMap cardType = (ParameterMap) itr.next();
         names.put(cardType.getName(), cardType.getValue("CARD_TYPE"));
      }
      return names;
   }

   /**
    * Only the first ClientInfo of the database is read.
    */
   private ResourceNode loadClientInfo() throws Exception {
      SortableObjectSet clientSet = database.query(new ObjectQuery(ClientInfo.class, null));
      if (clientSet.size() == 0) {
         throw new ServiceException(4, Messages.getMessage("ClientInfoNotFound"));
      }
      ClientInfo clientInfo = (ClientInfo) clientSet.getObject(0);
      XmlElement delta = new XmlElement();
      delta.parse(clientInfo.content);
      return ParserFactory.getInstance().parse(delta);
   }

   private static String attribute(ResourceNode node, String name) {
      ResourceNode attrNode = (node == null) ? null : node.lookupChild("attr[@name=" + name + "]");
      return (attrNode == null) ? null : attrNode.getAttribute("val");
   }
}
