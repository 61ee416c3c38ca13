/*
 * Saves trusted-recipient reference documents sent by a client and applies replication results
 * back onto them. load unpacks the request into pairs of document content and button content and
 * calls saveRecipient on each. It answers with a code header per pair, plus an ID/version row when
 * the save succeeds. saveRecipient reads the mode in button field "5" and then inserts, removes or
 * updates as a new version, checking signature data in signed mode. It keeps one ReplicationStatus
 * row and a history log per document. The static methods handle replicated documents:
 * storeRecipient upserts them by external id, and processReplicationAction settles statuses after
 * add, update or delete.
 */
package com.melrinia.sinker;

import com.melrinia.document.DocumentData;
import com.melrinia.document.DefaultContent;
import com.melrinia.security.CryptoHelper;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.Reference;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.util.CodecUtils;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.DocumentTypes;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class TrustedRecipientSaver implements DataLoader {
    private final static int CODE_ONE = 1;
    private final static int CODE_TWO = 2;
    private final static int CODE_THREE = 3;
    /**
     * Code carried by every SinkerException thrown here, and load reports a failed pair with the
     * same value as the string "4".
     */
    private final static int ERROR_CODE = 4;

    /**
     * Mode values kept in field "5": "0" removes the document or marks it deleted, and "1"
     * requires KEY_ID, TS and RECIPIENT_SIGD. "2" and "3" are logged as history codes 3 and 4, and
     * "100" marks a deletion waiting for replication.
     */
    public static final String MODE_PLAIN = "0";
    public static final String MODE_SIGNED = "1";
    public static final String MODE_ALT_TWO = "2";
    public static final String MODE_ALT_THREE = "3";
    public static final String MODE_DELETED = "100";

    @Override
    public boolean isReusable() {
        return false;
    }

    @Override
    public ServiceResponse load(ServiceRequest3 req) throws SinkerException {
        // The type check runs before any database is touched.
        if (!DocumentTypes.isKnownType("trusted_recipients"))
            throw new SinkerException(ERROR_CODE, Messages.getMessage("UnknownRefernceType", "trusted_recipients"));

        // A SUBCLIENT_ID selects that subclient's database, and otherwise the client database
        // passed in the "$client_db" parameter is used.
        String subClientId = req.params.getProperty("SUBCLIENT_ID");
        DatabaseConnection con = subClientId == null ? (DatabaseConnection) req.params.get("$client_db") :
                                                       Handler.getSubDatabase(subClientId);
        Vector vc_res = new Vector();
        Vector vc = null;
        // A single item is wrapped so the loop handles both shapes. Each element must be a Vector
        // whose items 0 and 1 are the document and button contents.
        if (req.data instanceof Vector)
            vc = (Vector) req.data;
        else {
            vc = new Vector();
            vc.addElement(req.data);
        }
        for (Enumeration en = vc.elements(); en.hasMoreElements();) {
            // The cast runs outside the try, so an element that is not a Vector aborts the whole
            // request instead of yielding an error row.
            Vector docs = (Vector) en.nextElement();
            DefaultContent resp_head = null;
            DefaultContent resp_dc;
            // Any Throwable from one pair becomes a code "4" header carrying its message, so the
            // remaining pairs are still processed.
            try {
                resp_dc = saveRecipient(con, (DefaultContent) docs.get(0), (DefaultContent) docs.get(1),
                                        (String) req.params.get("root"));
                resp_head = new DefaultContent("");
                resp_head.add("code", "0");
            } catch (Throwable t) {
                resp_head = new DefaultContent("");
                resp_head.set("code", "4");
                resp_head.add("msg", t.getMessage());
                resp_dc = null;
            }
            // The reply is a flat vector in which each header is followed by a result only on
            // success: for success, failure, success it holds [h0, r0, h1, h2, r2].
            vc_res.addElement(resp_head);
            if (resp_dc != null) vc_res.addElement(resp_dc);
        }
        return new ServiceResponse(req.uid, vc_res, "object");
    }

    private DefaultContent saveRecipient(DatabaseConnection con, DefaultContent dc, DefaultContent button_dc, String root)
            throws DocSyncException, SinkerException {
        // op is the requested mode from button field "5", and ts, KEY_ID and RECIPIENT_SIGD matter
        // only in signed mode.
        String op = button_dc.getValue("5");
        String ts = dc.getValue("TS");
        String key_id = dc.getValue("KEY_ID");
        String digest = dc.getValue("RECIPIENT_SIGD");
        byte[] sign = null;
        CertificateInfo info = null;

        // Signed mode needs all three values. The hex digest is decoded into sign, and the
        // certificate for KEY_ID must exist or findCertificate throws.
        if (MODE_SIGNED.equals(op)) {
            if (key_id == null)
                throw new SinkerException(ERROR_CODE, Messages.getMessage("ParamNotFound", "KEY_ID"));
            if (ts == null)
                throw new SinkerException(ERROR_CODE, Messages.getMessage("ParamNotFound", "TS"));
            if (digest == null)
                throw new SinkerException(ERROR_CODE, Messages.getMessage("ParamNotFound", "SIGD"));
            sign = CodecUtils.fromHexString(digest);
            info = findCertificate(con, key_id);
        }
        String doc_id = dc.getValue("ID");
        String oldOp = null;
        // The stored document's previous mode is kept to notice below when a document leaves the
        // deleted state.
        if (doc_id != null)
            oldOp = ((Reference) con.load(Long.valueOf(doc_id))).toDefaultContent().getValue("5");
        boolean modeDelete = MODE_DELETED.equals(oldOp);

        boolean bRemove = false;

        // Plain mode works on an existing document, and a missing ID makes Long.valueOf fail. A
        // document with no external id is removed outright, while one that has an external id
        // becomes mode "100" so the deletion can be replicated.
        if (MODE_PLAIN.equals(op)) {
            Reference oldDoc = (Reference) con.load(Long.valueOf(doc_id));
            if (oldDoc.getExternalId() == null)
                bRemove = true;
            else {
                button_dc.set("5", MODE_DELETED);
                op = MODE_DELETED;
            }
        }
        Reference doc = new Reference();

        // No content is built or validated for a removal.
        if (!bRemove) {
            doc.setName("trusted_recipients");
            doc.fromDefaultContent(button_dc);
            validateContent(doc.toDocumentContent());
        }

        // sign is set only in signed mode, so unsigned saves skip this check.
        if (sign != null)
            verifySignature(doc, info, sign, ts, root);
        Long id = null;
        try {
            // New document: version field "7" starts at "0". The insert gives the id, which is
            // then written into field "6" as the external id. A status of "add", the optional
            // signature and a history entry with code 1 follow, and the final update stores these
            // changes.
            if (doc_id == null) {
                doc.content[7] = "0";
                id = con.insert(doc);
                doc_id = String.valueOf(id);
                doc.content[6] = doc_id; //external id

                con.insert(new ReplicationStatus(id, "add"));
                if (sign != null)
                    Handler.setDocumentSign(con, id, key_id, sign, ts);
                appendHistory(doc, id, 1, info, digest);
                con.update(id, doc);
            } else if (bRemove) {
                // Removal deletes the document and every status row bound to its id.
                con.delete(Long.valueOf(doc_id));
                con.deleteByQuery(new ObjectQuery(ReplicationStatus.class, "doc_id == {0}").setParameter(0, doc_id));
            } else {
                id = new Long(doc_id);
                // Rejects the update when more than one status row already exists for the id.
                checkDocIdUnique(con, id);
                Reference oldDoc = (Reference)con.load(id);
                String externalId = oldDoc.getExternalId();
                // A document waiting for commit cannot be changed, and the exception becomes the
                // error below.
                if (oldDoc.isWaitCommit()) throw new WaitCommitException();
                DefaultContent newDocDC = doc.toDefaultContent();
                DefaultContent oldDocDC = oldDoc.toDefaultContent();
                // The version counter in field "7" goes up by one, so "3" becomes "4", and field
                // "6" is copied from the stored document so the new content cannot replace it.
                int version = Integer.parseInt(oldDocDC.getValue("7"));
                newDocDC.set("7", String.valueOf(version + 1));
                newDocDC.set("6", oldDoc.toDefaultContent().getValue("6")); // keep the existing external ID
                oldDoc.fromDefaultContent(newDocDC);
                con.update(id, oldDoc);
                updateReplicationStatus(con, id, externalId, op);
                if (sign != null) {
                    Handler.setDocumentSign(con, id, key_id, sign, ts);
                }
                // History codes: mode "2" logs 3, mode "3" logs 4 and any other non-deletion mode
                // logs 2. A deletion adds no history entry.
                if (!MODE_DELETED.equals(op)) {
                    int code = -1;
                    if (MODE_ALT_TWO.equals(op))
                        code = 3;
                    else if (MODE_ALT_THREE.equals(op))
                        code = 4;
                    else code = 2;
                    appendHistory(oldDoc, id, code, info, digest);
                }
                // A second write stores the history appended after the first update.
                con.update(id, oldDoc);
                // When a document that was marked deleted gets another mode, its pending
                // "delete/<externalId>;<name>" status is removed.
                if (modeDelete && !MODE_DELETED.equals(op)) {
                    con.deleteByQuery(new ObjectQuery(ReplicationStatus.class, "status == {0}").setParameter(0, "delete/" +
                            externalId + ";" + oldDoc.getName()));
                }
            }
        } catch (DocSyncException ex) {
            // The message depends on whether id was set: it stays null when the insert failed and
            // on the removal path, and both report the insert message.
            String errMes = id == null ? Messages.getMessage("CanNotInsertRecord") :
                    Messages.getMessage("CanNotUpdateRecord");
            Handler.writeLog("TrustedRecipientSaver: " + errMes, ex);
            throw new SinkerException(ERROR_CODE, errMes, ex);
        } catch (WaitCommitException ex) {
            Handler.writeLog("TrustedRecipientSaver:" + Messages.getMessage("CanNotUpdateRecord"), ex);
            throw new SinkerException(ERROR_CODE, Messages.getMessage("CanNotUpdateRecord") + " "  +
                                                Messages.getMessage("CanNotWorkReplDocument"));
        }
        // The reply row carries the document ID and the version that doc reports.
        DefaultContent respDoc = new DefaultContent("content-docType");
        respDoc.add("ID", doc_id);
        respDoc.add("V", String.valueOf(doc.getVersion()));
        return respDoc;
    }

    /**
     * With no status row, a deletion inserts "delete/<externalId>;trusted_recipients" and anything
     * else inserts "update". Otherwise only the first row is used. A deletion drops a row still at
     * "add", because the document was never replicated, and otherwise rewrites it to the delete
     * marker. A non-deletion leaves "add" as it is and sets any other status to "update".
     */
    private void updateReplicationStatus(DatabaseConnection con, long docId, String externalId, String op) throws DocSyncException {
        SortableObjectSet replicatinStatuses = con.query(new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0,
                Long.valueOf(docId)));
        if (replicatinStatuses.size() == 0) {
            if (MODE_DELETED.equals(op))
                con.insert(new ReplicationStatus(Long.valueOf(docId), "delete/" + externalId +
                        ";trusted_recipients"));
            else
                con.insert(new ReplicationStatus(Long.valueOf(docId), "update"));
        } else {
            ReplicationStatus rstat = (ReplicationStatus) replicatinStatuses.getObject(0);
            if (MODE_DELETED.equals(op)) {
                if (rstat.status.equals("add")) {
                    con.delete(replicatinStatuses.getKey(0));
                } else {
                    rstat.status = "delete/" + externalId + ";trusted_recipients";
                    con.update(replicatinStatuses.getKey(0), rstat);
                }
            } else if (!rstat.status.equals("add"))
                con.update(replicatinStatuses.getKey(0), new ReplicationStatus(Long.valueOf(docId), "update"));
        }
    }

    /**
     * The first empty required field is reported before any syntax error, and each message names
     * the field by its description.
     */
    private void validateContent(DocumentData doc) throws SinkerException {
        String errId;
        if ((errId = doc.findFirstEmptyId()) != null)
            throw new SinkerException(ERROR_CODE, Messages.getMessage("RequiredFieldNotFound", doc.getDescById(errId)));
        else if ((errId = doc.findFirstInvalid()) != null)
            throw new SinkerException(ERROR_CODE, Messages.getMessage("IncorrectFieldSyntax", doc.getDescById(errId)));
    }

    /**
     * Builds a history record from field "LAN" (parsed as an int action number), the current time,
     * and the signer's key id and owner when a certificate is known. The limit amount is recorded
     * only for codes 1 and 2. The record's log line is added to the existing history after a "\n",
     * or starts it when the history is null or empty.
     */
    private void appendHistory(Reference doc, Long id, int code, CertificateInfo info, String signature) {
        ReceiptActionRecord action = new ReceiptActionRecord();
        action.setRcptId(id);
        action.setActNum(Integer.parseInt(doc.toDocumentContent().getStringField("LAN")));
        action.setAction(code);
        action.setActTime(new Date());
        if (info != null) {
            action.setSubjectId(Long.parseLong(info.keyId));
            action.setSubjectOwner(Handler.getCertOwner(info.cert));
        }
        if (code == 2 || code == 1)
            action.setLimitAmnt((BigDecimal) doc.getFieldByName("LIMIT_AMNT"));
        if (signature != null) action.setSubjectSign(signature);
        Handler.writeLog("[TrustedRecipientSaver] : History : " + action.toString());
        String oldHistory = doc.getzHistory();
        String history = null;
        if (oldHistory == null || oldHistory.length() == 0)
            history = action.toLogString();
        else
            history = oldHistory + "\n" + action.toLogString();
        doc.setzHistory(history);
    }

    /**
     * Zero or one status row passes, and two or more for the same id fail.
     */
    private void checkDocIdUnique(DatabaseConnection con, Long id) throws DocSyncException, SinkerException {
        SortableObjectSet replicatinStatuses = con.query(new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, id));
        if (replicatinStatuses.size() > 1) {
            throw new SinkerException(ERROR_CODE, Messages.getMessage("DocIdUniqueConstrainViolated", id.toString()));
        }
    }

    /**
     * The first certificate with the key id is used. None found is an error, and a query failure
     * is logged and wrapped with code 4.
     */
    private CertificateInfo findCertificate(DatabaseConnection con, String keyId) throws SinkerException {
        try {
            SortableObjectSet certs = con.query(new ObjectQuery(CertificateInfo.class, "keyId=={0}").setParameter(0, keyId));
            if (certs.size() == 0) {
                throw new SinkerException(ERROR_CODE, Messages.getMessage("KeyDoesNotBelongToTheClient"));
            }
            return (CertificateInfo) certs.getObject(0);
        } catch (DocSyncException ex) {
            Handler.writeLog("TrustedRecipientSaver: " + Messages.getMessage("CanNotSignDocument"), ex);
            throw new SinkerException(ERROR_CODE, Messages.getMessage("CanNotSignDocument"), ex);
        }
    }

    /**
     * Loads the private key from root, takes its public key bytes as hex and hands them, with the
     * stored certificate, to Handler.checkCertificateStreamMode.
     */
    private void verifySignature(Reference refDoc, CertificateInfo cert, byte[] sign, String ts, String root) throws SinkerException {
        byte[] pubKey = CryptoHelper.getPrivateKey(root).getPublicKeyBytes();

        Handler.checkCertificateStreamMode(cert.cert, CodecUtils.bytesToHex(pubKey));
    }

    /**
     * Upserts a replicated document found by external id, creating a trusted_recipients Reference
     * when none exists yet.
     */
    public static void storeRecipient(String externalId, DocumentData replDoc, String clientId, String version,
                                      String zHistory) throws DocSyncException {
        DatabaseConnection con = clientId != null ? Handler.getSubDatabase(clientId) : Handler.getClientDatabase();
        //Check if document already exists
        Long id = null;
        try {
            Reference refDoc = null;
            SortableObjectSet docs = con.query(new ObjectQuery(Reference.class, "externalId == {0}").setParameter(0,
                    externalId));
            if (docs.size() > 0) {  //Document already exists
                id = docs.getKey(0);
                refDoc = (Reference) docs.getObject(0);
            } else {
                refDoc = new Reference();
                refDoc.setName("trusted_recipients");
                refDoc.setExternalId(externalId);
            }
            DefaultContent dc = replDoc.toContent();
            dc.add("6", externalId);
            // Field "7" is set to the number of history lines: "a\nb\nc" gives 3 and an empty
            // history gives 1. A null zHistory throws.
            dc.add("7", String.valueOf(zHistory.trim().split("\n").length));
            refDoc.fromDefaultContent(dc);

            // The version string must be numeric, or Integer.valueOf throws NumberFormatException.
            refDoc.version = Integer.valueOf(version);
            refDoc.zHistory = zHistory;
            if (docs.size() > 0) con.update(id, refDoc);
            else con.insert(refDoc);
        } catch (DocSyncException ex) {
            // The trace is printed and the same exception is rethrown unchanged.
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Applies a replication result. "add" deletes the local document and its status rows. "update"
     * sets the limit ("4"), status ("5") and history of a found document, then clears its status
     * rows. "delete" sets status and history and removes the pending delete marker.
     */
    public static void processReplicationAction(DatabaseConnection con, XmlElement element, String externalId,
                                                String action) throws DocSyncException {
        String status = element.getChildValue("ST");
        String history = element.getChildValue("H");
        if ("add".equals(action)) {
            // externalId is used directly as the local key, both for the status rows and for the
            // document to delete.
            con.deleteByQuery(new ObjectQuery(ReplicationStatus.class, "doc_id == {0}").setParameter(0, externalId));
            con.delete(Long.valueOf(externalId));
        } else if ("update".equals(action)) {
            SortableObjectSet docs = con.query(new ObjectQuery(Reference.class, "externalId=={0} && name=={1}")
                    .setParameter(0, externalId).setParameter(1, "trusted_recipients"));
            String limitVal = element.getChildValue("LIMIT");
            // Nothing changes when no document matches or the reply carries no "ST" status.
            if ((docs.size() > 0) && status != null) {
                Reference doc = (Reference) docs.getObject(0);
                DefaultContent content = doc.toDefaultContent();
                content.set("4", limitVal);
                content.set("5", status);
                doc.fromDefaultContent(content);
                doc.setzHistory(history);
                con.update(docs.getKey(0), doc);
                con.deleteByQuery(new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, docs.getKey(0)));
            }

        } else if ("delete".equals(action)) {
            // A delete reply without a status leaves the document and its marker in place.
            if (status != null) {
                SortableObjectSet docs = con.query(new ObjectQuery(Reference.class, "externalId == {0}").setParameter(0, externalId));
                if (docs.size() > 0) {
                    Reference doc = (Reference) docs.getObject(0);
                    DefaultContent content = doc.toDefaultContent();
                    content.set("5", status);
                    doc.fromDefaultContent(content);
                    doc.setzHistory(history);
                    con.update(Long.valueOf(docs.getKey(0).longValue()), doc);
                    con.deleteByQuery(new ObjectQuery(ReplicationStatus.class, "status=={0}")
                            .setParameter(0, "delete/" + externalId + ";trusted_recipients"));
                }
            }
        }
    }
}
