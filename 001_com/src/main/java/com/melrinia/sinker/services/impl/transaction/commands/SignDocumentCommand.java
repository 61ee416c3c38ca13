/*
 * Signs a stored document with a client-supplied signature and reports its state afterwards.
 * docType, id, signature and timestamp are required strings: id must parse as Long, and signature
 * is hex-decoded into bytes. The external key id comes from the current sign session held by
 * SignerSessionManager. After DocumentSigner runs, the document is reloaded so the response shows
 * its new version, status code and SGS attribute.
 */
package com.melrinia.sinker.services.impl.transaction.commands;

import com.melrinia.pc_banking.engine.SignerSessionManager;
import com.melrinia.pc_banking.engine.DocumentSigner;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.transaction.CommandRequest;
import com.melrinia.sinker.services.impl.transaction.CommandResponse;
import com.melrinia.util.Utils;

import java.util.HashMap;
import java.util.List;

/**
 * Команда для подписи документа.
 */
public class SignDocumentCommand implements ICommand {

    private final IJeevesDao clientDao;

    public SignDocumentCommand(IJeevesDao clientDao) {
        this.clientDao = clientDao;
    }

    @Override
    public CommandResponse execute(CommandRequest request, List<CommandResponse> responses) throws Exception {
        String docType = request.getRequiredValue("docType", String.class, responses);
        Long id = Long.parseLong(request.getRequiredValue("id", String.class, responses));
        byte[] signature = Utils.hexToBytes(request.getRequiredValue("signature", String.class, responses));
        final String timestamp = request.getRequiredValue("timestamp", String.class, responses);
        // The chained calls require a sign session with key info to exist when this command runs,
        // otherwise they throw NullPointerException.
        String externalKeyId = String.valueOf(SignerSessionManager.getSignSession().getKeyInfo().getExternalKeyId());
        new DocumentSigner().signDocument(clientDao, id, docType, new HashMap<>(), timestamp, signature, externalKeyId);
        // Reloading after signing makes version and statusCode reflect the signed state; id is
        // stored as the raw oid, while version and statusCode are stored as strings.
        final PersistentDocument doc = (PersistentDocument) clientDao.load(id);
        final CommandResponse result = new CommandResponse(request);
        result.setValue("docType", docType);
        result.setValue("id", doc.oid);
        result.setValue("version", String.valueOf(doc.getVersion()));
        result.setValue("statusCode", String.valueOf(doc.getStatus()));
        result.setValue("signers", doc.getAttribule("SGS"));
        return result;
    }
}
