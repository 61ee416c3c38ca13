/*
 * Builds template data for exporting a salary registry: a transit account and BIC for each payment
 * purpose found in the DOCUMENTS list, a copy of that list sorted by purpose, and a readable
 * period label. Transit details come first from the document's own SUM_TRANSFER rows, matched by
 * purpose. Purposes with no such row are looked up in a reference set, which is fetched through a
 * service request only when first needed and then reused for the rest of the call. Everything is
 * written into userData under PURPOSE_TRANSIT_ACCOUNT, PURPOSE_TRANSIT_ACCOUNT_BIC,
 * SORTED_DOCUMENTS and PERIOD.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.ui.ReferenceContentsLoader;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.service.Response;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.RecordSet;
import com.melrinia.ui.ReportPeriod;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SalaryRegistryContentPreparer implements IUserDataContentPreparer
{
   private static final String PURPOSE_FIELD = "PURPOSE";

   public void prepare(PersistentDocument doc, Map userData)
   {
      DocumentContent content = RecordConverter.buildRecord(doc.getType(), doc.getContent());

      // SUM_TRANSFER rows are indexed by purpose. If two rows share a purpose, the later one
      // replaces the earlier. A null purpose is still a valid HashMap key.
      Map sumTransferByPurpose = new HashMap();
      List sumTransferList = DocumentHistoryUtils.getListField(doc, content, "SUM_TRANSFER");
      for (Iterator it = sumTransferList.iterator(); it.hasNext();)
      {
         Map sumTransfer = (Map) it.next();
         sumTransferByPurpose.put((String) sumTransfer.get(PURPOSE_FIELD), sumTransfer);
      }

      // The list is copied so that the sort below reorders this copy and not the list that
      // getListField returned.
      List documentsList = new ArrayList(DocumentHistoryUtils.getListField(doc, content, "DOCUMENTS"));
      // Stays null until some purpose has no SUM_TRANSFER row, so the reference service is never
      // called when every purpose is covered, and it is called at most once per prepare call.
      RecordSet transitAccounts = null;
      Map purposeTransitAccount = new HashMap();
      Map purposeTransitAccountBic = new HashMap();
      for (Iterator it = documentsList.iterator(); it.hasNext();)
      {
         Map record = (Map) it.next();
         String purpose = (String) record.get(PURPOSE_FIELD);

         Map sumTransfer = (Map) sumTransferByPurpose.get(purpose);
         if (sumTransfer != null)
         {
            purposeTransitAccount.put(purpose, (String) sumTransfer.get("TRANSIT_ACCOUNT"));
            purposeTransitAccountBic.put(purpose, (String) sumTransfer.get("TRANSIT_ACCOUNT_BIC"));
         }
         else
         {
             if (transitAccounts == null)
             {
                 transitAccounts = loadTransitAccounts();
             }
             // For purposes the document does not cover, the account number and BIC are searched
             // in the reference set by matching the purpose against its COMMENTS column.
             purposeTransitAccount.put(purpose, (String) transitAccounts.findValue("TRANSIT_ACC_NUM", "COMMENTS", purpose));
             purposeTransitAccountBic.put(purpose, (String) transitAccounts.findValue("TRANSIT_ACC_BIC", "COMMENTS", purpose));
         }
      }
      userData.put("PURPOSE_TRANSIT_ACCOUNT", purposeTransitAccount);
      userData.put("PURPOSE_TRANSIT_ACCOUNT_BIC", purposeTransitAccountBic);

      // Сортируем документы по назначению платежа
      Collections.sort(documentsList, new Comparator()
      {
         public int compare(Object o1, Object o2)
         {
            return comparePurposes((Map)o1, (Map)o2);
         }

         // Documents with a null purpose sort before all others. For example, purposes [B, null,
         // A] become [null, A, B]. Collections.sort is stable, so documents with equal purposes
         // keep their original relative order.
         public int comparePurposes(Map m1, Map m2)
         {
            String p1 = (String) m1.get(PURPOSE_FIELD);
            String p2 = (String) m2.get(PURPOSE_FIELD);
            // документы с пустыми назначениями считаем встречающимися в начале списка,
            // поэтому при сортировке считаем их меньше, чем все остальные
            if (p1 == null && p2 == null)
               return 0;
            if (p1 == null)
               return -1;
            if (p2 == null)
               return 1;
            return p1.compareTo(p2);
         }
      });

      userData.put("SORTED_DOCUMENTS", documentsList);

      String period = content.getValueByName("PERIOD_INTERVAL");
      // An empty PERIOD_INTERVAL gives an empty label. Otherwise the interval code is turned into
      // its label by ReportPeriod.
      period = (StringUtils.isEmpty(period)) ? "" :  ReportPeriod.labelForCode(period);
      String year = StringUtils.trimNumber(content.getValueByName("PERIOD_YEAR"));
      if (!StringUtils.isEmpty(year))
      {
         // With no period label the year stands alone, so year Y gives "Y год". With a label L the
         // result is "L Y". An empty year leaves the label unchanged.
         String yearPostfix = StringUtils.isEmpty(period) ? (year + " год") : (" " + year);
         period += yearPostfix;
      }
      userData.put("PERIOD", period);
   }

    /**
     * Requests the salary_transit_accounts reference for the current client database and returns
     * the response data cast to RecordSet. A checked ServiceException is rethrown unchecked, so
     * prepare does not declare it.
     */
    private RecordSet loadTransitAccounts()
    {
        ReferenceContentsLoader loader = new ReferenceContentsLoader();

        Properties params = new Properties();
        params.put("SID", "1.salary_transit_accounts");
        params.put("$client_db", SinkerServer.getClientDb());
        ServiceRequest request = new ServiceRequest(null, null, params, null);

        Response response;
        try {
            response = loader.handle(request);
        }
        catch (ServiceException e)
        {
            throw new RuntimeException("Ошибка при получении справочника транзитных счетов", e);
        }

        return (RecordSet) response.data;
    }
}
