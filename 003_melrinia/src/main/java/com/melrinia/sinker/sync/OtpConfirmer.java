/*
 * Drives one OTP confirmation round for documents gathered by a subclass. loadDocuments is
 * expected to fill pendingDocs and idsByClient, which maps each client id to a map of document id
 * to row. confirm then sends the OTP prompt, splits the ids read back from the gateway by client,
 * sends one confirm request per client and acts on the returned code. Subclasses supply the
 * document type, the per-document update and the error text, and may override onRequestConfirmed,
 * which runs after each successful update.
 */
package com.melrinia.sinker.sync;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.ActionRecord;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.util.ClientKeyRegistry;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.OtpGateway;
import com.melrinia.util.OtpResponse;
import com.melrinia.util.RequestBatch;
import com.melrinia.util.ResultHandler;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Класс для отправки подтверждения с помощью ОТП.
 */
public abstract class OtpConfirmer
{
    protected ResultHandler handler;
    protected ClientKeyRegistry multiClient;
    protected DatabaseConnection database;
    protected Vector pendingDocs = new Vector();
    protected HashMap idsByClient = new HashMap();

    protected abstract void loadDocuments(DatabaseConnection database) throws DocSyncException, SinkerException;
    protected abstract String getDocType();
    protected abstract void updateDocument(DefaultContent content) throws DocSyncException;
    protected abstract String buildConfirmMessage(String id,String message);

    /**
     * Отправить ОТП для подтверждения документов.
     * @param mcid значение параметра MCID запроса.
     */
    public void confirm(String mcid) throws DocSyncException
    {
        // With nothing pending, no OTP prompt is sent at all.
        if (pendingDocs.size() <= 0) {
            return;
        }
        Handler.writeLog("OTPConfirmer: ОТП подтверждение документов\\доверенных получателей.");

        String clientKeys = "";
        // Client ids are passed along only in multi-client mode, as a semicolon-terminated list
        // such as "A;B;".
        if (multiClient != null) {
            for (Iterator it = idsByClient.keySet().iterator(); it.hasNext();) {
                clientKeys += it.next() + ";";
            }
        }
        OtpGateway.sendConfirmation(pendingDocs, Messages.getMessage("OtpValidationTitle"), clientKeys, mcid);
        OtpResponse response = OtpGateway.responseFor(null);

        String confirmMsg = "";
        String errorMsg = null;

        // The password starts empty and is replaced by each result's pass value, so later requests
        // in this call send the last one returned.
        String password = "";
        while (response != null) {
            String tokens = OtpGateway.readTokens();
            // An empty token string ends the call at once and skips the error reports collected in
            // confirmMsg.
            if (tokens.length() <= 0) {
                return;
            }

            String otp = new String(response.getOtp());
            String valid = response.getValid();
            String serial = response.getSerial();
            for (Iterator clientIDIterator = idsByClient.keySet().iterator(); clientIDIterator.hasNext();) {
                String clientID = (String) clientIDIterator.next();
                String clientConfirmIDs = "";
                // Keeps only the tokens known to this client; tokens "7;9;12" checked against a
                // client holding 7 and 12 give "7;12;".
                for (StringTokenizer st = new StringTokenizer(tokens, ";"); st.hasMoreTokens();) {
                    String id = st.nextToken();
                    HashMap clientIds = (HashMap) idsByClient.get(clientID);
                    if (clientIds.get(id) != null) {
                        clientConfirmIDs += id + ";";
                    }
                }
                if(clientConfirmIDs.length() > 0) {
                    // In multi-client mode the key and database are switched before the request,
                    // so updateDocument writes into this client's database.
                    if (multiClient != null) {
                        multiClient.selectKey(clientID);
                        database = Handler.getSubDatabase(clientID);
                    }
                    Properties p = new Properties();
                    p.put("OTP", otp);
                    p.put("VALID", valid);
                    p.put("TYPE", getDocType());
                    p.put("SERIAL", serial);
                    p.put("PASSWORD", password);
                    p.put("Format", "gzip");
                    p.put("IDS", clientConfirmIDs);
                    p.put("MCID", mcid);
                    String requestName = multiClient == null ? "CONFIRM_DOC" : "MCONFIRM_DOC";
                    Vector results = sendRequest(requestName, p);
                    // The first result row carries the overall code, message and password for the
                    // request.
                    DefaultContent result = (DefaultContent) results.elementAt(0);
                    password = result.getValue("pass") == null ? "" : result.getValue("pass");
                    int code = new Integer(result.getValue("code")).intValue();
                    // Code 12, or code 11 with several clients, is final. The ids are queued for
                    // error reports and the while loop stops after this pass, but the remaining
                    // clients in the pass are still sent.
                    if (code == 12 || (code == 11 && multiClient != null)) {
                        errorMsg = result.getValue("msg");
                        confirmMsg += clientConfirmIDs;
                        response = null;
                    } else if (code > 9) {
                        String msg = result.getValue("msg");
                        String bindTokens = result.getValue("bindtokens");
                        if (bindTokens == null || bindTokens.trim().length() == 0) {
                            response = OtpGateway.responseFor(msg);
                        } else {
                            response = OtpGateway.responseForTokens(bindTokens);
                        }
                        break;
                    } else {
                        int okCount = 0;
                        for (Iterator resultIterator = results.iterator(); resultIterator.hasNext();) {
                            DefaultContent doc = (DefaultContent) resultIterator.next();
                            String docCode = doc.getValue("code");
                            // Rows coded "1" or "-1" are reported as errors and skipped; every
                            // other row is applied, counted and passed to onRequestConfirmed.
                            if ("1".equals(docCode) || "-1".equals(docCode)) {
                                handler.onResult(
                                    ActionRecord.createUpdate(
                                        "REQUDepositOpers", 
                                        "ERR", 
                                        Messages.getMessage("Error"), 
                                        buildConfirmMessage(doc.getValue("id"), doc.getValue("msg")
                                    )));
                                continue;
                            }
                            updateDocument(doc);
                            okCount++;
                            onRequestConfirmed(response);
                        }
                        // One CONFIRMED record per client reports how many rows were applied, and
                        // clearing response ends the while loop after this pass.
                        handler.onResult(ActionRecord.createUpdate("CONFIRMED" + clientID, "OK", String.valueOf(okCount), null));
                        response = null;
                    }
                }
            }
        }
        // Each queued id is reported with errorMsg, which holds the message from the last final
        // failure.
        for (StringTokenizer st = new StringTokenizer(confirmMsg, ";"); st.hasMoreTokens();) {
            String id = st.nextToken();
            handler.onResult(
                    ActionRecord.createUpdate("REQUDepositOpers", "ERR", 
                    Messages.getMessage("Error"),
                    buildConfirmMessage(id, errorMsg)));
        }
    }

    protected void onRequestConfirmed(OtpResponse response) {
        // do nothing
    }
    /**
     * Wraps a single named request in a batch under the key RESULT and returns the rows stored
     * under that key.
     */
    private static Vector sendRequest(String requestName, Properties params)
    {
        RequestBatch batch = new RequestBatch();
        batch.addRequest("RESULT", requestName, params, null);
        Hashtable result = batch.executeAll(null);
        return (Vector) result.get("RESULT");
    }
}
