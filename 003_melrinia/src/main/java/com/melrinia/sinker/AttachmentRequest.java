/*
 * Parses one attachment's parameters from a request property set into typed fields, reporting bad
 * input as SinkerException with code 4. The constructor reads the client database handle, client
 * id, name, size and document id in that order, so a failure stops before the later fields are
 * set.
 */
package com.melrinia.sinker;

import com.melrinia.util.Messages;
import com.melrinia.util.DatabaseConnection;

import java.math.BigInteger;
import java.util.Properties;

class AttachmentRequest {
    final AttachmentSaver owner;
    DatabaseConnection clientDb;
    BigInteger clientId;
    Long docId;
    String name;
    int size;

    AttachmentRequest(AttachmentSaver owner, Properties params) throws SinkerException {
        this.owner = owner;

        clientDb = (DatabaseConnection)params.get("$client_db");

        // CLIENTID wins when both keys are present, and SUBCLIENTID is read only when CLIENTID is
        // absent; either value goes through toString, so a number or the string "42" both give
        // BigInteger 42.
        Object obClientId = params.get("CLIENTID");
        if (obClientId == null)
            obClientId = params.get("SUBCLIENTID");

        clientId = new BigInteger(obClientId.toString());
        name = params.getProperty("NAME");
        // A missing NAME leaves name null and is accepted; only a present but empty NAME is
        // rejected.
        if (name != null && name.length() == 0)
            throw new SinkerException(
                    4,Messages.getMessage("AttachNameNotFound"));

        // SIZE is parsed outside the try, so a bad size raises NumberFormatException instead of
        // SinkerException.
        size = Integer.parseInt(params.getProperty("SIZE"));
        String strDocId = params.getProperty("DOC_ID");
        // A missing DOC_ID also lands in the catch, because parsing null throws
        // NumberFormatException, so the message then carries null.
        try {
            docId = new Long(params.getProperty("DOC_ID"));
        }
        catch (NumberFormatException nfe) {
            throw new SinkerException(4,
                    Messages.getMessage("DocBadID", strDocId));
        }
    }
}
