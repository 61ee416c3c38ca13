package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.WaitCommitException;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.pc_banking.engine.SignerSessionManager;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.core.sign.SignCategory;
import com.melrinia.sinker.core.sign.SignCategoryUtils;
import com.melrinia.sinker.core.sign.SignCombinationsHelper;
import com.melrinia.sinker.core.sign.SignNumHelper;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.limits.ClientGroupLimitControlLib;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;
import com.melrinia.sinker.web.protocol.SimpleResponse;
import com.melrinia.util.Utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles a batch of signatures. Missing or malformed header fields abort the whole request;
 * signing errors are reported per row with code 4.
 */
public class DocumentSigner implements RequestHandler {

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Response invoke(Request rq) throws SinkerException {
        RequestParam p = rq.param;
        IJeevesDao dao = (IJeevesDao) p.get("$client_dao");
        List args = (List) rq.data;
        List shorts = new ArrayList();
        for (Iterator iter = args.iterator(); iter.hasNext();) {
            Map row = (Map) iter.next();

            Map header = (Map) row.get("header");
            // проверяем на наличие обязательных полей
            String keyId = (String) header.get("KEY_ID");
            if (keyId == null)
                throw new SinkerException(4,
                        Messages.get("ParamNotFound", "KEY_ID"));
            String ID = (String) header.get("ID");
            if (ID == null)
                throw new SinkerException(4,
                        Messages.get("ParamNotFound", "ID"));
            long docID;
            try {
                docID = Long.parseLong(ID);
            } catch (Exception ex) {
                throw new SinkerException(4,
                        Messages.get("InvalidParam", "ID", ID));
            }
            String sct = (String) header.get("CT");
            if (sct == null)
                throw new SinkerException(4,
                        Messages.get("ParamNotFound", "CT"));
            String sigd = (String) header.get("SIGD");
            if (sigd == null)
                throw new SinkerException(4,
                        Messages.get("ParamNotFound", "SIGD"));
            // SIGD carries the signature as hex.
            byte[] sig = Utils.hexToBytes(sigd);

            String TS = (String) header.get("TS");
            if (StringUtils.trimToNull(TS) == null)
                throw new SinkerException(4,
                        Messages.get("ParamNotFound", "TS"));

            Content sh = new Content();
            Content dh = new Content();
            sh.put("code", "0");

            try {
                signDocument(dao, docID, sct, dh, TS, sig, keyId);
            } catch (Throwable ex) {
                Handler.writeLog("DocumentSigner: " + Messages.get("CanNotSignDocument"), ex);
                sh.put("code", "4");
                sh.put("msg", ex.getMessage());
                dh = null;
            }
            SimpleResponse r = new SimpleResponse();
            r.setResponseType(ResponseType.raw_doc);
            r.setHeader(sh);
            r.setContent(dh);
            shorts.add(r);
        }

        return new Response(rq.uid, shorts, "object");
    }

    /**
     * Поставить подпись под документом.
     */
    public Status signDocument(IJeevesDao dao, long docID, String sct, Map<String, String> dh,
            String TS, byte[] sig, String keyID
    ) throws SinkerException {
        try {
            PersistentDocument doc = dao.loadDocumentById(docID);
            // A document awaiting commit cannot be signed; this becomes a SinkerException with a
            // replication message.
            if (doc.isWaitCommit()) {
                throw new WaitCommitException();
            }
            Status status = Status.valueOf(doc.getStatus());
            // Signing is allowed only from the new, prepared or on-sign states, local or not.
            if (status != Status.NEW && status != Status.ON_SIGN && status != Status.PREPARED
                        && status != Status.NEW_LOCAL && status != Status.ON_SIGN_LOCAL) {
                throw new SinkerException(4,
                        Messages.get("CanNotSignDocumentWithCurrentState"));
            }
            ReplicationStatus repl = dao.loadReplicationStatus(docID);
            checkForReplicationState(repl);
            CertificateInfo certInfo = dao.loadCertificateInfo(keyID);
            if (certInfo == null) {
                throw new SinkerException(4,
                        Messages.get("KeyDoesNotBelongToTheClient"));
            }
            checkForSign(dao, doc, certInfo);
            // A local new document turns its pending insert or update command into a combined
            // command with the sign, so one replication entry carries both. Already ON_SIGN_LOCAL
            // documents have a pending command and get none added; other states get a separate
            // "sign" command.
            if (status == Status.NEW_LOCAL) {
                // для локального документа команда вставки или обновления вместе с подписью
                repl.status = doc.getExternalID() == null ? "insert.sign"
                        : "update.sign";
                dao.updateOrm(repl);
            } else if (status != Status.ON_SIGN_LOCAL) { // вставляем команду 'подписать документ'
                repl = new ReplicationStatus(docID, "sign");
                dao.insertOrm(repl);
            }
            setDocumentSign(dao, docID, keyID, sig, TS);

            // Any successful signature leaves the document ON_SIGN_LOCAL.
            doc.setStatus(Status.ON_SIGN_LOCAL.intValue());
            addHistory(doc, certInfo);
            dao.updateOrm(doc);
            dh.put("CT", sct);
            dh.put("ID", Long.toString(docID));
            dh.put("V", Integer.toString(doc.getVersion()));
            status = Status.ON_SIGN_LOCAL;
            dh.put("ST", Integer.toString(status.intValue()));
            dh.put("SGS", doc.getAttribule("SGS"));
            return status;
        } catch (CountersException ex) {
            Handler.writeLog("DocumentSigner: " + Messages.get("CanNotSignDocument"), ex);
            throw new SinkerException(4, Messages.get("CanNotSignDocument"), ex);
        } catch (WaitCommitException e) {
            Handler.writeLog("DocumentSigner:" + Messages.get("CanNotSignDocument"), e);
            throw new SinkerException(4,
                    Messages.get("CanNotSignDocument") + " " + Messages.get("CanNotWorkReplDocument"));
        }
    }

    private void checkForSign(IJeevesDao dao, PersistentDocument doc, CertificateInfo certInfo)
            throws SinkerException {
        try {
            String type = doc.getType();
            // Channel settings and delivery documents skip rights, limits and sign-group checks;
            // only the key check below applies.
            if (!"doc/channels_settings".equals(type) && !type.startsWith("doc/delivery_")) {
                TypedContent tc = ContentConverter.toTypedContent(type, doc.getContent());
                if ("doc/preacceptance".equals(type) || "doc/preacceptance_refuse".equals(type)) {
                    // A preacceptance with a non-empty ACCS list must be edited before signing.
                    if (!tc.getListField("ACCS").isEmpty()) {
                        Handler.writeLog("DocumentSigner:" + Messages.get("CanNotSignDocument"));
                        throw new SinkerException(4, Messages.get("CanNotSignMustBeEdited"));
                    }
                }
                int num = SignNumHelper.getSignNumForDocument(dao, doc);
                // A sign number of 0 defers to category rights; sign_category must name a
                // SignCategory value, case-insensitively.
                if (num == 0) {
                    SignCategory signCategory = SignCategory.valueOf(
                            doc.getMetaValue("sign_category").toUpperCase());
                    SignCategoryUtils
                            .throwCategoryDependentException(
                                    doc, dao.getDocSignRightCategory(type, signCategory),
                                    "NoRightsToSignDocOnAccount", "NoRightsToSignDocType");
                }
                SignCombinationsHelper helper = new SignCombinationsHelper(dao);
                helper.checkRightsToSignDoc(doc, certInfo.keyId);
                if ("doc/payment".equals(type)) {
                    ClientGroupLimitControlLib.checkLimits(type, tc, dao);
                }
                setNewSignMask(doc);
            }
            // The certificate key must equal the current sign session's public key, compared as
            // hex numbers so leading zeros and letter case do not matter; a mismatch is reported
            // as a wrong password.
            checkCertificate(certInfo,
                    Utils.bytesToHex(SignerSessionManager.getSignSession().getPublicKey()));
        } catch (CountersException ex) {
            Handler.writeLog("DocumentSigner: " + Messages.get("CanNotSignDocument"), ex);
            throw new SinkerException(4, Messages.get("CanNotSignDocument"), ex);
        }
    }

    /**
     * Sets the lowest clear bit of the sign-group mask; e.g. 0b0101 becomes 0b0111. Each pass sets
     * one more low bit until the mask changes, so already-set bits cost one pass each.
     */
    private void setNewSignMask(PersistentDocument doc) {
        int mask = doc.getSignGroups();
        int initMask = mask;
        int n = 0;
        while (mask == initMask) {
            mask |= (1 << n);
            n++;
        }
        doc.setSignGroups(mask);
    }

    private void checkCertificate(CertificateInfo certInfo, String key)
            throws SinkerException {
        String certificateKey = certInfo.getKey();
        if (certificateKey == null) {
            throw new SinkerException(4, Messages.get("MissingCertificateKey"));
        }
        if (new BigInteger(certificateKey, 16).compareTo(new BigInteger(key, 16)) != 0) {
            throw new SinkerException(4, Messages.get("WrongPassword"));
        }
    }

    private String getCertOwner(CertificateInfo certInfo) {
        String certOwner = certInfo.getOwner();
        return certOwner == null ? "" : certOwner;
    }

    private void setDocumentSign(IJeevesDao dao, Long docID, String keyID, byte[] sig, String TS
    ) throws CountersException {
        DocumentSign sign = new DocumentSign();
        sign.docId = docID;
        sign.keyId = keyID;
        sign.sign = sig;
        sign.timestamp = TS;
        dao.insertOrm(sign);
    }

    private void addHistory(PersistentDocument doc, CertificateInfo certInfo) {
        History h = new History();
        h.setKeyId(certInfo.keyId);
        h.setActionTime(new Date());
        h.setSignGroup(certInfo.signGroup);
        h.setStatus(Status.valueOf(doc.getStatus()));
        h.setKeyOwner(getCertOwner(certInfo));
        h.setActionType(ActionType.SIGN);
        h.setSubjectType(Integer.parseInt("0"));
        Handler.writeLog("[DocumentSigner] : History : " + h.toString());
        String currentHistory = doc.getAttribule("H");
        // History entries are newline-separated and SGS entries '#'-separated; the first entry has
        // no separator.
        if (currentHistory == null || currentHistory.length() == 0) {
            currentHistory = h.generateSignHistory();
        } else {
            currentHistory += "\n" + h.generateSignHistory();
        }
        doc.setAttribule("H", currentHistory);

        String sgsAttr = doc.getAttribule("SGS");
        Handler.writeLog("[DocumentSigner] : SGS:" + sgsAttr);
        if (sgsAttr == null || sgsAttr.length() == 0) {
            sgsAttr = h.generateAdditionalSignInfo();
        } else {
            sgsAttr += "#" + h.generateAdditionalSignInfo();
        }
        Handler.writeLog("[DocumentSigner] : SGS += :" + sgsAttr);
        doc.setAttribule("SGS", sgsAttr);
    }

    private void checkForReplicationState(ReplicationStatus repl)
            throws SinkerException
    {
        // A pending status change blocks signing; no pending command is allowed.
        if (repl != null && "change_status".equals(repl.status)) {
            Handler.writeLog("DocumentSigner: " + Messages.get("CanNotSignDocument"));
            throw new SinkerException(4, Messages.get("CanNotSignDocument"));
        }
    }
}
