/*
 * Resolves references of the form "<prefix>.<name>" into config sections: "1.client" and
 * "1.account" are built from the client sub-databases, other known types under "1." come from the
 * main database, under "2." from the target database, and the rest go to loadStructPay. Client and
 * account lists come from enumerating ClientId records and opening each client's sub-database
 * through Handler.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.ReferenceContentsLoader;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ClientId;
import com.melrinia.sinker.core.Reference;

import java.util.Enumeration;
import java.util.Properties;

public class MulticlientReferenceLoader extends ReferenceContentsLoader {

  protected ConfigSection resolveReference(String reference, Properties params,
                                           DatabaseConnection targetBase)
          throws SinkerException {
    // For "2.bank", pos is 1 and localRefName is "bank"; with no dot, pos is -1 and substring(0)
    // returns the whole reference, which is rejected below.
    int pos = reference.indexOf('.');
    String localRefName = reference.substring(pos + 1);

    // Without a client database only known "1." types may load; because this runs before the dot
    // check, a dotless name here yields SyncPlease, not UnknownRefernceType.
    if (Handler.getClientDatabase() == null) {
      if (!reference.startsWith("1.") || !DocumentTypes.isKnownType(localRefName))
        throw new SinkerException(4, Messages.getMessage("SyncPlease"));
    }

    if (pos == -1)
      throw new SinkerException(4, Messages.getMessage("UnknownRefernceType", reference));
    // Exact matches are tested before the prefix rules, so "1.client" and "1.account" never reach
    // the generic main-database load even if their names are known types.
    if (reference.equals("1.client"))
      return loadClientReferences(targetBase, localRefName);
    else if (reference.equals("1.account"))
      return loadAccountReferences(targetBase, localRefName);
    else if (reference.startsWith("1.") && DocumentTypes.isKnownType(localRefName))
      return loadReferences(Handler.getMainDatabase(), localRefName, Reference.class, params);
    else if (reference.startsWith("2.") && DocumentTypes.isKnownType(localRefName))
      return loadReferences(targetBase, localRefName, Reference.class, params);
    else
      return loadStructPay(targetBase, localRefName, params);
  }

  private ConfigSection loadClientReferences(DatabaseConnection database, String typeName)
          throws SinkerException {
    Enumeration clientIds;
    DatabaseConnection clientDatabase;
    ConfigSection section = new ConfigSection(typeName);

    try {
      clientIds = database.query(new ObjectQuery(ClientId.class, null)).enumerate();

      while (clientIds.hasMoreElements()) {
        ClientId id = (ClientId) clientIds.nextElement();
        String idString = Long.toString(id.clientId);
        clientDatabase = Handler.getSubDatabase(idString);
        // A ClientId whose sub-database cannot be opened is skipped without error.
        if (clientDatabase != null) {
          DefaultContent document = new DefaultContent(typeName);
          // Fields "0", "1" and "3" hold the client id, the client name and the value from
          // getClientOKPO.
          document.set("0", idString);
          document.set("1", Handler.getClientName(clientDatabase));
          document.set("3", Handler.getClientOKPO(clientDatabase));
          // Entries are keyed by the client id string, e.g. clientId 42 gives key "42".
          section.addEntry(new ConfigEntry(idString, document));
        }
      }
      return section;

    } catch (DocSyncException e) {
      // A DocSyncException in the loop is logged with its cause and rethrown as SinkerException
      // code 4, the code every error in this class uses.
      String message = Messages.getMessage("MCannotLoadClients");
      Handler.writeLog("MulticlientReferenceContentsLoader: " + message, e);
      throw new SinkerException(4, message, e);
    }
  }

  private ConfigSection loadAccountReferences(DatabaseConnection database, String refName) throws SinkerException {
    Enumeration clientIds;
    AccountInfo info;
    DatabaseConnection clientDatabase;
    DefaultContent document;
    String client;
    ConfigSection section = new ConfigSection(refName);

    try {
      clientIds = database.query(new ObjectQuery(ClientId.class, null)).enumerate();

      while (clientIds.hasMoreElements()) {
        ClientId id = (ClientId) clientIds.nextElement();
        clientDatabase = Handler.getSubDatabase(Long.toString(id.clientId));
        if (clientDatabase != null) {
          // The client name is read once per client and copied into each of its account entries.
          client = Handler.getClientName(clientDatabase);
          Enumeration accounts = clientDatabase.query(new ObjectQuery(AccountInfo.class, null)).enumerate();

          // Список счетов оформляется как элементы справочника с первичным ключем из номера счета.
          while (accounts.hasMoreElements()) {
            info = (AccountInfo)accounts.nextElement();
            document = new DefaultContent(refName);
            document.set("CLIENT", client);
            document.set("ACCOUNT", info.account);
            // The numeric account type is stored as text, e.g. type 2 becomes "2".
            document.set("ACCOUNT_TYPE", Integer.toString(info.type));
            document.set("CURRENCY", info.currency);
            section.addEntry(new ConfigEntry(info.account, document));
          }
        }
      }
    } catch (DocSyncException e) {
      String s = Messages.getMessage("MCannotLoadAccounts");
      Handler.writeLog("MulticlientReferenceContentsLoader: " + s, e);
      throw new SinkerException(4, s, e);

    }
    // No client ids, or clients without accounts, give an empty section rather than an error.
    return section;
  }

}
