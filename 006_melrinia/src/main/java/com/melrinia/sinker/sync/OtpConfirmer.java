/*
 * Drives one-time-password confirmation of queued documents and reports each outcome through the
 * response sink. confirmOtp opens an OtpService dialogue over otpDocuments, then for each OTP
 * request walks the confirmations map, whose keys are Long group ids and whose values map pending
 * ids to DefaultContent documents. Each group is narrowed to the ids still pending and sent as a
 * CONFIRM_DOC call, or as MCONFIRM_DOC when a sub-database lookup is set. Reply codes decide
 * whether a group is confirmed, recorded as unconfirmed, or triggers a new OTP prompt. Subclasses
 * fill otpDocuments and confirmations first and supply the confirm type, the version field, the
 * error text and per-record processing.
 */
package com.melrinia.sinker.sync;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.Messages;
import com.melrinia.sinker.SinkerException;
import com.melrinia.support.DocStorage;
import com.melrinia.support.DocumentService;
import com.melrinia.support.IconFactory;
import com.melrinia.support.OtpRequest;
import com.melrinia.support.OtpService;
import com.melrinia.support.ProcessingException;
import com.melrinia.support.ResponseSink;
import com.melrinia.support.SubDatabaseLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class OtpConfirmer {
    protected ResponseSink responder;
    /**
     * When non-null, switches confirmOtp into sub-database mode: the title lists group ids, each
     * group's database is selected by its id, and MCONFIRM_DOC is called.
     */
    protected SubDatabaseLookup subDatabaseLookup;
    /**
     * Holds the storage of the group currently being confirmed in sub-database mode.
     */
    protected DocStorage subDatabase;
    protected Vector otpDocuments = new Vector();
    /**
     * Keyed by Long group id; each value maps ids, matched against OtpService pending ids, to
     * DefaultContent documents.
     */
    protected Map confirmations = new HashMap();

    /**
     * Returns at once when no documents are queued. A non-null memplId must parse as a long, or
     * NumberFormatException is thrown before the dialogue starts.
     */
    public void confirmOtp(final String memplId) throws ProcessingException {
        if (otpDocuments.size() <= 0) {
            return;
        }

        Handler.writeLog("OTPConfirmer: ОТП подтверждение документов\\доверенных получателей.");

        // In sub-database mode the title is the group ids joined by ';' in map iteration order,
        // e.g. "5;7" for groups 5 and 7; otherwise it is empty.
        final String title = (subDatabaseLookup == null) ? "" : joinIds(confirmations.keySet());

        OtpService.startConfirmation(
                otpDocuments,
                IconFactory.getText("OtpValidationTitle"),
                title,
                (memplId == null) ? null : Long.valueOf(Long.parseLong(memplId)));
        OtpService.setSubDatabaseMode(subDatabaseLookup != null);
        OtpService.setConfirmations(confirmations);


        //   OTP-confirmation
        OtpRequest otpRequest = OtpService.nextRequest(null);
        // unconfirmed collects the ids of rejected groups and lastMsg the latest rejection
        // message. oid keeps the pass value from the previous reply so the next token call can
        // send it back as PASSWORD.
        final StringBuilder unconfirmed = new StringBuilder();
        String lastMsg = null;
        String oid = null;

        // Each group handled without a retry sets otpRequest to null, ending the loop. A retryable
        // code sets a new request and breaks out, so the next pass re-reads the pending ids and
        // walks the groups from the start.
        while (otpRequest != null) {
            final List ids = OtpService.getPendingIds();


            // An empty pending list returns immediately, which also skips the unconfirmed report
            // at the end.
            if (ids.isEmpty()) {
                return;
            }

            final String otp = new String(otpRequest.getOtp());
            final String type = otpRequest.getType();
            final String serial = otpRequest.getSerial();
            final String smsTaskKey = OtpService.getSmsTaskKey();

            for (final Iterator itById = confirmations.entrySet()
                    .iterator(); itById.hasNext();) {
                final Map.Entry entry = (Map.Entry) itById.next();
                // Copies the group's map so retainAll narrows only the copy, leaving the stored
                // confirmations intact for later passes.
                final Map byVersionKey = new HashMap((Map) entry.getValue());

                byVersionKey.keySet()
                        .retainAll(ids);

                final List documents = new ArrayList(byVersionKey.values());

                final long confirmId = ((Long) entry.getKey()).longValue();

                // A group with no pending ids is reported as confirmed with a count of 0.
                if (documents.isEmpty() == true) {
                    responder.send(
                            Messages.buildMessage("CONFIRMED" + confirmId, "OK", "0", null));
                    otpRequest = null;

                    continue;
                }

                if (subDatabaseLookup != null) {
                    final String did = String.valueOf(confirmId);

                    subDatabaseLookup.selectDatabase(did);

                    subDatabase = Handler.getSubDatabase(did);
                }

                String oids = joinFieldValues(documents, "ID");
                final Properties properties = new Properties();

                properties.put("Format", "gzip");
                properties.put("OTP", otp);
                properties.put("OTP_TYPE", toOtpType(type));
                properties.put("TYPE", getConfirmType());

                // SMS confirmation sends only the task key. Token types send the serial, the
                // previous pass value and the ';'-joined ids and versions, e.g. IDS "101;102".
                if ("S".equals(type)) {
                    putIfPresent(properties, "SMS_TASK_KEY", smsTaskKey);
                } else {
                    properties.put("SERIAL", serial);

                    putIfPresent(properties, "PASSWORD", oid);
                    properties.put("IDS", oids);
                    properties.put("VERSIONS", joinFieldValues(documents, getVersionsKey()));
                }

                putIfPresent(properties, "MEMPL_ID", memplId);

                // The reply is copied into a LinkedList so a leading pass record can be removed
                // through the iterator without changing the service's Vector. An empty reply makes
                // next() throw NoSuchElementException.
                final List resultsList = new LinkedList(callDocumentService(
                    (subDatabaseLookup == null) ? "CONFIRM_DOC" : "MCONFIRM_DOC",
                    properties));
                final Iterator it = resultsList.iterator();
                DefaultContent result = (DefaultContent) it.next();

                // A first record carrying pass is consumed: its value is kept for the next call
                // and the following record holds the code. A reply without pass resets oid to
                // null.
                oid = result.getValue("pass");

                if (oid != null) {
                    it.remove();
                    result = (DefaultContent) it.next();
                }

                // The code must be numeric text, or parsing throws NumberFormatException.
                final int code = new Integer(result.getValue("code")).intValue();

                // Code 12, or 11 in sub-database mode, is final for this group. Its ids join
                // unconfirmed, e.g. "101;102" becomes "101;102;205", and the walk moves on to the
                // next group.
                if ((code == 12) || ((code == 11) && (subDatabaseLookup != null))) {
                    lastMsg = result.getValue("msg");
                    if (unconfirmed.length() != 0) {
                        unconfirmed.append(';');
                    }
                    unconfirmed.append(oids);
                    otpRequest = null;

                    continue;
                }

                // Any other code above 9 asks for a new OTP, built from bindtokens when present or
                // by prompting again with the server message, and then leaves the group walk.
                if (code > 9) {
                    final String message = result.getValue("msg");
                    final String bindTokens = result.getValue("bindtokens");

                    if ((bindTokens != null) && (bindTokens.trim()
                            .length() != 0)) {
                        otpRequest = OtpService.requestFromBindTokens(bindTokens);
                    } else {
                        otpRequest = OtpService.nextRequest(message);
                    }

                    break;
                }

                // provide status info
                int unconfirmedCnt = 0;

                // For codes of 9 and below, each remaining record, including the one whose code
                // was read, is either reported as an error (code 1 or -1) or passed to
                // processContent and counted.
                for (final Iterator itResult = resultsList.iterator(); itResult.hasNext();) {
                    final DefaultContent r = (DefaultContent) itResult.next();
                    final String resultCode = r.getValue("code");

                    if ("1".equals(resultCode) || "-1".equals(resultCode)) {
                        if (subDatabaseLookup == null) {
                            responder.send(
                                    Messages.buildMessage(
                                            "REQUDepositOpers",
                                            "ERR",
                                            IconFactory.getText("Error"),
                                            buildErrorMessage(r.getValue("id"), r.getValue("msg"))));
                        } else {
                            // In sub-database mode the error also carries the client name of this
                            // group's storage, or an empty string when no storage is found.
                            final DocStorage ds = Handler.getSubDatabase(String.valueOf(confirmId));
                            final String con = (ds == null) ? "" : Handler.getClientName(ds);

                            responder.send(
                                    Messages.buildMessage(
                                            "REQUDepositOpers",
                                            "ERR",
                                            IconFactory.getText("Error"),
                                            buildErrorMessage(r.getValue("id"), r.getValue("msg")),
                                            con));
                        }
                    } else {
                        processContent(r);
                        unconfirmedCnt++;
                        onItemSkipped(otpRequest);
                    }
                }

                // The CONFIRMED value is the number of records handed to processContent.
                responder.send(
                        Messages.buildMessage("CONFIRMED" + confirmId, "OK", String.valueOf(unconfirmedCnt), null));
                otpRequest = null;
            }
        }

        // Ids are joined by ';', so the tokenizer yields one id per document.
        for (final StringTokenizer st = new StringTokenizer(unconfirmed.toString(), ";"); st
                .hasMoreTokens();) {
            // Each rejected id is reported with the same lastMsg, taken from the latest rejection.
            responder.send(
                    Messages.buildMessage(
                            "REQUDepositOpers",
                            "ERR",
                            IconFactory.getText("Error"),
                            buildErrorMessage(st.nextToken(), lastMsg)));
        }
    }

    /**
     * Properties extends Hashtable, which rejects null values, so absent optional values are
     * skipped.
     */
    private void putIfPresent(final Properties properties, final String key, final String value) {
        if (value != null) {
            properties.put(key, value);
        }
    }

    /**
     * Maps the one-letter type: G to GOOGLE, T to OTP_TOKEN, S to SMS. Any other value throws
     * IllegalArgumentException and aborts confirmOtp.
     */
    private String toOtpType(final String type) {
        if ("G".equals(type)) {
            return "GOOGLE";
        }

        if ("T".equals(type)) {
            return "OTP_TOKEN";
        }

        if ("S".equals(type)) {
            return "SMS";
        }

        throw new IllegalArgumentException("Невідомий тип підтвердження: " + type);
    }

    /**
     * Each element must be a Long, or the cast throws ClassCastException.
     */
    private String joinIds(final Iterable ids) {
        final StringBuilder result = new StringBuilder();

        for (final Iterator it = ids.iterator(); it.hasNext();) {
            final Long id = (Long) it.next();

            if (result.length() != 0) {
                result.append(';');
            }

            result.append(id);
        }

        return result.toString();
    }

    /**
     * A missing field value is appended as the text null.
     */
    private String joinFieldValues(final Iterable documents, final String field) {
        final StringBuilder result = new StringBuilder();

        for (final Iterator it = documents.iterator(); it.hasNext();) {
            final DefaultContent document = (DefaultContent) it.next();

            if (result.length() != 0) {
                result.append(';');
            }

            result.append(document.getValue(field));
        }

        return result.toString();
    }

    protected abstract String getConfirmType();

    protected abstract String getVersionsKey();

    protected abstract String buildErrorMessage(String id, String msg);

    protected abstract void processContent(DefaultContent responseContent) throws ProcessingException;

    protected abstract void prepareSubDatabase(DocStorage subDatabase)
        throws ProcessingException, SinkerException;

    /**
     * Called after each processed record with the current request; does nothing by default.
     */
    protected void onItemSkipped(final OtpRequest otpRequest) {
    }

    /**
     * Registers one request under the RESULT id, sends it, and returns the Vector stored under
     * that same id in the reply map.
     */
    private static Vector callDocumentService(final String svcName, final Properties context) {
        final DocumentService svc = new DocumentService();

        svc.request("RESULT", svcName, context, null);

        final String id = "RESULT";
        final Map result = svc.send(null);

        return (Vector) result.get(id);
    }
}
