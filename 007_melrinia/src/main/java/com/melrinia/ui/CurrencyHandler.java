/*
 * Looks up one currency in the local object database by the numeric code given in the CURRENCY
 * parameter. It answers with that currency's numeric code, ISO code and name as an "object"
 * response. The session is opened only if it was closed, and closed again only in that case. A
 * ChainedException from the query or from closing is logged and returned as an "error" response.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.ObjectDatabase;

import com.melrinia.util.DatabaseSession;

import com.melrinia.service.Response;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.CurrencyInfo;

public class CurrencyHandler implements RequestHandler {
    public CurrencyHandler() {
    }

    public boolean usesClientDb() {
        return true;
    }

    public Response handle(ServiceRequest request) throws ServiceException {
        // The CURRENCY parameter must be present; its string form is matched against num_code.
        String code = request.parameters.get("CURRENCY").toString();
        DatabaseSession session = ObjectDatabase.createDatabase("iBank.odb");
        // Remembering the earlier state lets the finally block close only a session this call
        // opened, leaving a caller's open session untouched.
        boolean bWasOpen = session.isOpen();

        Response ent1;

        try {
            try {
                Response ent2;

                if (!bWasOpen) {
                    session.open();
                }
                SortableObjectSet objectSet = session.query(new ObjectQuery(CurrencyInfo.class, "num_code=={0}")
                        .setParameter(0, code));

                // A missing currency is not an error: the response carries an empty payload of the
                // same "object" kind.
                if (objectSet.size() == 0) {
                    ent1 = new Response(request.queryName, new EncodedText("content-type"),
                            "object");
                    return ent1;
                }

                CurrencyInfo currencyInfo = (CurrencyInfo) objectSet.getObject(0);
                EncodedText text = new EncodedText("content-type");
                // Fields are keyed by position: "0" numeric code, "1" ISO code, "2" name.
                text.putField("0", currencyInfo.num_code);
                text.putField("1", currencyInfo.iso_code);
                text.putField("2", currencyInfo.name);
                ent2 = new Response(request.queryName, text, "object");
                return ent2;
            } catch (ChainedException chainedException) {
                SinkerServer.logError("При выполнении " + request.queryName, chainedException);
                ent1 = new Response(request.queryName, chainedException,
                        "error");
                return ent1;
            }
        } finally {
            // A return in this finally block runs after the try's return, so a failed close
            // replaces the currency result with an error response.
            try {
                if (!bWasOpen) {
                    session.close();
                }
            } catch (ChainedException chainedException) {
                SinkerServer.logError("При выполнении " + request.queryName, chainedException);
                ent1 = new Response(request.queryName, chainedException,
                        "error");
                return ent1;
            }
        }
    }
}
