/*
 * Specialises the OTP confirmation flow for documents of type doc/ua_payment. The database
 * constructor immediately loads payment rows with status 3004 and tags each row with its client id
 * and a trusted-recipient flag. It fills the shared pendingDocs and idsByClient, plus a local map
 * from external id to field 1 that is used in confirmation messages. When the server accepts a
 * document, updateDocument translates its external id to the internal one through IdMap records
 * and stores the returned status, version and history; onRequestConfirmed may then run a script
 * for the recipient.
 */
package com.melrinia.sinker.sync;

import com.melrinia.document.DefaultContent;
import com.melrinia.ui.AppContext2;
import com.melrinia.sinker.ActionRecord;
import com.melrinia.sinker.ContentResult;
import com.melrinia.sinker.DocumentListLoader;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.util.ClientKeyRegistry;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.InterpreterException;
import com.melrinia.util.Messages;
import com.melrinia.util.OtpResponse;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ResultHandler;
import com.melrinia.util.ServiceRequest3;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class DocumentOtpConfirmer extends OtpConfirmer
{
    private HashMap internalIds = new HashMap();
    private ConfigSection recipients;

    /**
     * This constructor loads nothing and leaves database and recipients unset; loadDocuments reads
     * recipients for every row, so setRecipients has to be called before it.
     */
    public DocumentOtpConfirmer(ResultHandler resultHandler, ClientKeyRegistry multiClient)
    {
        this.handler = resultHandler;
        this.multiClient = multiClient;
    }

    public DocumentOtpConfirmer(ResultHandler resultHandler, DatabaseConnection aDatabase, ConfigSection recipients) throws SinkerException
    {
        this.handler = resultHandler;
        this.database = aDatabase;
        this.recipients = recipients;
        loadDocuments(aDatabase);
    }

    @Override
    protected String getDocType()
    {
        return "doc/ua_payment";
    }

    @Override
    protected void updateDocument(DefaultContent content) throws DocSyncException
    {
        Handler.writeLog("[DocumentOTPConfirmer] : UPDATE");
        
        // The external-to-internal id map is rebuilt from all IdMap records on each call.
        SortableObjectSet idMaps = database.query(new ObjectQuery(IdMapClass.class, null));
        HashMap idMap = new HashMap();
        
        for (int i = 0; i < idMaps.size(); i++) {
            IdMapClass imc = (IdMapClass) idMaps.getObject(i);
            idMap.put(imc.ExternalId, imc.InternalId);
        }

        Long id = (Long) idMap.get(content.getValue("id"));
        PersistentDocument document = (PersistentDocument) database.load(id);
        // Status and version are parsed as integers, so a non-numeric st or v throws
        // NumberFormatException before anything is saved.
        document.setStatus(Integer.parseInt(content.getValue("st")));
        Handler.writeLog("[DocumentOTPConfirmer] : UPDATE-->ST = " + content.getValue("st"));

        document.setVersion(Integer.parseInt(content.getValue("v")));
        document.setAttribule("H", content.getValue("history"));

        database.update(id, document);
        Handler.writeLog("Обновлен док-т c id: " + content.getValue("id"));
    }

    @Override
    protected String buildConfirmMessage(String s, String s1)
    {
        return Messages.getMessage("confDoc", internalIds.get(s), s1);
    }

    @Override
    public void loadDocuments(DatabaseConnection database) throws SinkerException
    {
        // Reports the client id as a SETCLNID info record before the list is loaded.
        handler.onResult(ActionRecord.createInfo("SETCLNID", Handler.getClientId(database)));

        Properties p = new Properties();
        p.put("$client_db", database);
        p.put("DT", "doc/ua_payment");
        // Fields 1, 2, 8, 9, 10 and 12 are requested; later code reads field 1 for messages and
        // fields 9, 10 and 12 for the recipient match.
        p.put("FIELDS", "1;2;8;9;10;12");
        p.put("MAP", "1;2;8;9;10;12");
        p.put("STATUS", "3004");

        Vector vector = ((ContentResult) new DocumentListLoader().load(new ServiceRequest3(null, null, p, null)).data).rows;
        HashMap map = new HashMap();
        // With no rows, pendingDocs and idsByClient keep their previous contents, so confirm sends
        // nothing unless earlier data exists.
        if (vector.size() != 0) {
            String clientId = Handler.getClientId(database);
            for (Enumeration e = vector.elements(); e.hasMoreElements();) {
                DefaultContent content = (DefaultContent) e.nextElement();
                // CID is read back by onRequestConfirmed; ID mirrors EXT_ID, which also keys the
                // per-client map.
                content.set("ID", content.getValue("EXT_ID"));
                content.set("CID", clientId);
                content.set("IS_TRUSTED", String.valueOf(isTrustedRecipient(content)));

                internalIds.put(content.getValue("EXT_ID"), content.getValue("1"));
                map.put(content.getValue("EXT_ID"), content);
            }
            // Replaces any earlier map for this client; confirm uses it to decide which returned
            // ids belong to which client.
            idsByClient.put(clientId, map);
            pendingDocs.addAll(vector);
        }
    }

    /**
     * True only when some recipient entry has STATUS "2" and matches field 9 as OKPO, field 12 as
     * bank MFO and field 10 as account.
     */
    private boolean isTrustedRecipient(DefaultContent content)
    {
        String okpo = content.getValue("9");
        String mfo = content.getValue("12");
        String account = content.getValue("10");
        for (Enumeration e = recipients.select("RCPT_OKPO;RCPT_BNK_MFO;RCPT_ACCOUNT;STATUS", "RCPT_OKPO"); e.hasMoreElements();) {
            DefaultContent availableRecipient = (DefaultContent) e.nextElement();
            if ("2".equals(availableRecipient.getValue("STATUS")) 
                && okpo.equals(availableRecipient.getValue("RCPT_OKPO"))
                && mfo.equals(availableRecipient.getValue("RCPT_BNK_MFO")) 
                && account.equals(availableRecipient.getValue("RCPT_ACCOUNT"))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onRequestConfirmed(OtpResponse response) {
        String recipient = response.getRecipient();
        // The script runs only when exactly one document is pending and the response names a
        // recipient. It receives that row, the recipient and the row's client id, and script
        // errors are printed rather than thrown.
        if (pendingDocs.size() == 1 && recipient != null) {
            String clientId = ((DefaultContent) pendingDocs.get(0)).getValue("CID");
            try {
                AppContext2.invokeScript("trusted_recipient.prepare-creation",
                        new Object[] { pendingDocs.firstElement(), recipient, clientId });
            } catch (InterpreterException e) {
                e.printStackTrace();
            }
        }
    }

    public void setRecipients(ConfigSection configSection)
    {
        recipients = configSection;
    }
}
