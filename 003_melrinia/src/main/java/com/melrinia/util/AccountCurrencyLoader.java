/*
 * Builds a list of the distinct account currencies held across all clients, optionally limited to
 * one account type. The client database in the request parameters is queried for client ids. For
 * each id, a sub-database is opened, its client info XML is loaded, and every Bank's
 * ClientAccounts/Account element is scanned. Each new currency is stored in a raw document under a
 * sequential numeric key. A DocSyncException is logged and rethrown as a SinkerException with code
 * 4.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.UnicodeContent;
import com.melrinia.sinker.DataLoader;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.ClientId;

import java.util.Enumeration;
import java.util.Vector;

public class AccountCurrencyLoader implements DataLoader {
   @Override
   public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
      try {
         DatabaseConnection ccb = (DatabaseConnection)request.params.get("$client_db");
         // Holds the currencies already emitted so each gets only one key; Vector.contains
         // compares with equals, so codes differing in case or spacing count as distinct.
         Vector currencies = new Vector();
         DefaultContent content = new UnicodeContent();
         int currencyCounter = 0;
         Enumeration clients = ccb.query(new ObjectQuery(ClientId.class, null)).enumerate();
         // A missing TYPE_ACC parameter defaults to the empty string, which turns the type filter
         // off.
         String accType = request.params.getProperty("TYPE_ACC", "");

         while(clients.hasMoreElements()) {
            String clientId = Long.toString(((ClientId)clients.nextElement()).clientId);
            DatabaseConnection cdb = Handler.getSubDatabase(clientId);
            // Clients without a sub-database are skipped silently rather than failing the whole
            // load.
            if (cdb != null) {
               XmlElement clientInfo = Handler.loadXMLClientInfo(cdb, null);
               Enumeration banks = clientInfo.children("Bank");

               while(banks.hasMoreElements()) {
                  XmlElement bank = (XmlElement)banks.nextElement();
                  Enumeration accounts = bank.child("ClientAccounts").children("Account");

                  while(accounts.hasMoreElements()) {
                     XmlElement account = (XmlElement)accounts.nextElement();
                     // an empty account type accepts every account
                     if (accType.isEmpty() || account.getAttribute("TYPE").equals(accType)) {
                        String curr = account.getChildValue("CURRENCY");
                        if (!currencies.contains(curr)) {
                           currencies.addElement(curr);
                           // Keys follow first-seen order across clients and banks: currencies
                           // UAH, USD, UAH, EUR yield 0=UAH, 1=USD, 2=EUR.
                           content.set(Integer.toString(currencyCounter++), curr);
                        }
                     }
                  }
               }
            }
         }

         return new ServiceResponse(request.uid, content, "raw-doc");
      } catch (DocSyncException e) {
         String msg = Messages.getMessage("AccountCurrenciesNotFound");
         Handler.writeLog("AccsCurrencyLoader: " + msg, e);
         throw new SinkerException(4, msg, e);
      }
   }

   @Override
   public boolean isReusable() {
      return true;
   }
}
