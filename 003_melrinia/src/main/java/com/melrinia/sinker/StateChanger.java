/*
 * Changes a stored document's status on request, optionally signing it in the same call. When TS
 * is present, load looks up the caller's key and loads the document. verifySignature then checks
 * the key's sign group and certificate and returns the id under which the signature is stored. The
 * document is reloaded and its current status checked, and applyStateChange records a
 * change_status replication marker and sets the new status and motive. appendStateHistory adds
 * history and signature-group lines before the document is saved, and a signature, if any, is
 * stored last.
 */
package com.melrinia.sinker;

import com.melrinia.util.XmlElement;
import com.melrinia.util.CodecUtils;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.document.DefaultContent;
import com.melrinia.security.CryptoHelper;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;

import java.util.Date;
import java.util.Properties;

public class StateChanger implements DataLoader {
    @Override
    public boolean isReusable() {
        return false;
    }

    @Override
    public ServiceResponse load(ServiceRequest3 req) throws SinkerException {
        // Gather parameters
        Properties params = req.params;
        DatabaseConnection conn = (DatabaseConnection)params.get("$client_db");

        String ct = params.getProperty("Content-Type");
        if(ct == null) {
            throw new SinkerException(4, Messages.getMessage("ParamNotFound","Content-Type"));
        }

        String id = params.getProperty("IDD");
        String digest = params.getProperty("SIGD");
        String timestamp = params.getProperty("TS");
        String keyId = params.getProperty("KEY_ID");
        String motive = params.getProperty("MOTIVE");
        byte[] signature = null;
        CertificateInfo key = null;

        if(id == null) {
            throw new SinkerException(4, Messages.getMessage("ParamNotFound","IDD"));
        }

        Long docId = new Long(id);
        Long signedDocId = null;

        // Make sign if required
        if(timestamp != null) {
            if(keyId == null) {
                throw new SinkerException(4, Messages.getMessage("ParamNotFound","KEY_ID"));
            }
            if(digest == null) {
                throw new SinkerException(4, Messages.getMessage("ParamNotFound","SIGD"));
            }

            signature = CodecUtils.fromHexString(digest);

            PersistentDocument doc = new PersistentDocument();
            try {
                //KeyInfo entity
                ObjectQuery query = new ObjectQuery(CertificateInfo.class,"keyId=={0}");
                query.setParameter(0, keyId);
                SortableObjectSet qr = conn.query(query);

                if(qr.size() ==0) {
                    throw new SinkerException(
                        4,
                        Messages.getMessage("KeyDoesNotBelongToTheClient")
                    );
                }

                key = (CertificateInfo)qr.getObject(0);

                // Загрузка нового документа
                doc = (PersistentDocument)conn.load(docId);

                final String root = (String)params.get("root");
                // root selects the private key whose public key bytes the certificate is checked
                // against.
                signedDocId = verifySignature(conn,doc,key,signature,timestamp,root);

            } catch(DocSyncException e) {
                Handler.writeLog("StateChanger: " + Messages.getMessage("CanNotSignDocument"),e);
                throw new SinkerException(4, Messages.getMessage("CanNotSignDocument"),e);
            }
        }

        // Change state
        String state = params.getProperty("STATE");
        if(state == null) {
            throw new SinkerException(4, Messages.getMessage("ParamNotFound","STATE"));
        }

        int pstate = Integer.parseInt(state);

        // Status 1005 is stored as 9004
        if(pstate == 1005)
          pstate = 9004;

        XmlElement dd = Handler.getDocDefenition(ct);

        // Request for unknown document type.
        if(dd == null) {
            throw new SinkerException(4,Messages.getMessage("UnknownDocumentType",ct));
        }

        // The document is loaded again here, and this copy, not the one used for the signature
        // checks, is changed and saved.
        PersistentDocument doc =
            loadDocument(conn, docId);

        // Check current state for possible change state action
        int stateInDb = doc.getStatus();

        // A change is allowed when the current status is 0, 9000, 11, 13, 1002, 1003 or 9003, or
        // when the requested status is 14 or 15. Example: 6 to 14 passes, but 6 to 9004 is
        // refused.
        if(
            (stateInDb != 0) && (stateInDb != 9000)
            &&
            (stateInDb != 11) && (stateInDb != 13) &&
            (stateInDb != 1002)&&(stateInDb != 1003)
            &&
            (stateInDb != 9003)&&
            (pstate != 14)
            &&
            (pstate != 15)
        )
        {
            throw new SinkerException(
                4,Messages.getMessage("CanNotChangeDocumentState",ct)
            );
        }

        // The replication row is written here, before the document itself is saved below.
        DefaultContent cont =
            applyStateChange(conn,docId, ct, doc, pstate, motive);

        try {
            // History is appended after the new status is set, so it records that status; the
            // signature is stored only after the document update succeeds.
            appendStateHistory(doc,key);
            // Save all changes
            conn.update(docId, doc);
            if(signedDocId!=null) {
                Handler.setDocumentSign(conn,signedDocId,keyId,signature, timestamp);
            }            
        } catch(DocSyncException e) {
            Handler.writeLog("StateChanger: " + Messages.getMessage("CanNotSignDocument"),e);
            throw new SinkerException(4, Messages.getMessage("CanNotSignDocument"),e);
        }

        return new ServiceResponse(req.uid,cont,"object");
    }

    /**
     * Refuses keys with sign group 0, document types without a DocSignNum entry, and keys whose
     * group exceeds that entry's signNum; for example, group 3 against signNum 2 is refused. It
     * returns the external ID as a Long, so the document must have a numeric external ID.
     */
    private Long verifySignature(
        DatabaseConnection conn,
        PersistentDocument doc,
        CertificateInfo key,
        byte[] signature,
        String timestamp,
        final String root
        )
    throws DocSyncException, SinkerException {
        final int keySignGroup = key.signGroup;
        // Check for sign group
        if(keySignGroup == 0) {
            XmlElement dd = Handler.getDocDefenition(doc.getType());
            throw new SinkerException(
                4,
                Messages.getMessage(
                    "KeyDoesNotPermissionToTheSignature", dd.getStringOrDefault("desc", "?")
                )
            );
        }

        // Check that signGroup has correct number
        ObjectQuery query = new ObjectQuery(DocSignNum.class, "docType=={0}");
        query.setParameter(0, doc.getType());
        SortableObjectSet rs = conn.query(query);

        if(rs.size() == 0) {
            XmlElement dd = Handler.getDocDefenition(doc.getType());
            throw new SinkerException(
                4,
                Messages.getMessage(
                    "KeyDoesNotPermissionToTheSignature", dd.getStringOrDefault("desc", "?")
                )
            );
        }

        DocSignNum signNum = (DocSignNum)rs.getObject(0);

        if(keySignGroup > signNum.signNum) {
            XmlElement dd =
            Handler.getDocDefenition(doc.getType());
            throw new SinkerException(
                4,
                Messages.getMessage("KeyDoesNotHaveEnoughSignGroup",
                new Integer(keySignGroup),
                dd.getStringOrDefault("desc", "?"))
            );
        }

        byte [] bytes = CryptoHelper.getPrivateKey(root).getPublicKeyBytes();
        Handler.checkCertificateStreamMode(key.cert,CodecUtils.bytesToHex(bytes));

        return new Long(doc.getExternalID());
    }

    private DefaultContent applyStateChange(
        DatabaseConnection conn,
        Long id,
        String ct,
        PersistentDocument doc,
        int newState,
        String motive
        )
    throws SinkerException {
        DefaultContent cont = new DefaultContent("content-type");
        cont.set("CT",ct);
        cont.set("ID",id.toString());

        try {
            // Start replication process
            ObjectQuery qr_r = new ObjectQuery(ReplicationStatus.class,"doc_id=={0}");
            qr_r.setParameter(0, id);

            SortableObjectSet qr =
                conn.query(qr_r);

            // With exactly one row, .change_status is appended to its status, so sign becomes
            // sign.change_status; with none or several, a new change_status row is inserted.
            if(qr.size() == 1)
            {
                conn.update(
                    qr.getKey(0),
                    new ReplicationStatus(id,((ReplicationStatus)qr.getObject(0)).status+".change_status")
                );
            }
            else {
                conn.insert(new ReplicationStatus(id,"change_status"));
            }

            // Only the in-memory document changes here; load saves it after appending history.
            doc.setStatus(newState);
            doc.setAttribule("M", motive);

            // Return new status for the client to display
            cont.set("ST",Integer.toString(doc.getStatus()));
            // Return new version for the client to display
            cont.set("V",Integer.toString(doc.getVersion()));

            return cont;
        } catch(DocSyncException e) {
            Handler.writeLog("[StateChanger]: " + Messages.getMessage("CanNotLoadDocument"),e);
            throw new SinkerException(4, Messages.getMessage("CanNotLoadDocument"),e);
        }
    }

    private PersistentDocument loadDocument(
        DatabaseConnection conn,
        Long id
        )
    throws SinkerException {
        try {
            // Загрузка нового документа
            return (PersistentDocument)conn.load(id);
        }
        catch(DocSyncException e) {
            Handler.writeLog("[StateChanger]: " + Messages.getMessage("CanNotLoadDocument"),e);
            throw new SinkerException(4, Messages.getMessage("CanNotLoadDocument"),e);
        }
    }

    /**
     * Builds one entry from the current status and M attribute, adding key id, sign group and
     * owner when a key was used, and appends it to H with a newline separator. When the entry's
     * sign group is non-zero, its signature string is also appended to SGS, so an existing value X
     * becomes X followed by # and the new string.
     */
    private void appendStateHistory(final PersistentDocument doc, CertificateInfo key) {
        SignHistoryEntry history = new SignHistoryEntry();
        
        history.setActionTime(new Date());
        history.setStateCode(doc.getStatus());
        history.setExtraInfo(doc.getAttribule("M")); 

        history.setActionCode(StatusMapper.getActionByStatusId(doc.getStatus()));

        history.setActionTime(new Date());
        if(key != null) {
            history.setKeyId(key.keyId);
            history.setSignGroup(key.signGroup);
            history.setKeyOwner(Handler.getCertOwner(key.cert));
        }

        String h = doc.getAttribule("H");
        String newHistory;
        if((h == null) || (h.length()==0)) {
            newHistory = history.toHistoryLine();
        } else {
            newHistory = h + "\n" + history.toHistoryLine();
        }
        doc.setAttribule("H",newHistory);

        Handler.writeLog("[StateChanger] : History = " + history.toString());

        // Append log string for signature groups
        if(history.getSignGroup() == 0) {
            return;
        }

        h = doc.getAttribule("SGS");
        Handler.writeLog("[StateChanger] : SGS:"+h);
        if((h == null) || (h.length()==0)) {
            newHistory = history.toSignatureString();
        } else {
            newHistory = h + "#" + history.toSignatureString();
        }
        Handler.writeLog("[StateChanger] : SGS += :"+newHistory);
        doc.setAttribule("SGS",newHistory);
    }
}
