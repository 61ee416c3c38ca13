/*
 * Answers a request with the names of the dial-up connection entries, wrapped in a list-typed
 * ServiceResponse that carries the request's uid. load takes the shared DialUP instance and reads
 * its entries. It then builds a header with an empty Filter field and adds a content row for each
 * entry under the ENTRY key. isReusable returns false.
 */
package com.melrinia.sinker;

import com.melrinia.util.Messages;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.ArrayEnumeration;
import com.melrinia.document.UnicodeContent;
import com.melrinia.harver.core.DialUP;

import java.util.Vector;

public class DialConnectionsHandler implements DataLoader {
    @Override
    public boolean isReusable() {
        return false;
    }

    @Override
    public ServiceResponse load(ServiceRequest3 req) throws SinkerException {
        DialUP dup = DialUP.getInstance();
        ContentResult cr = new ContentResult();

        ArrayEnumeration entries;
        try {
            // Any failure to read entries becomes a SinkerException whose message has the cause text
            // appended.
            entries = (ArrayEnumeration) dup.getEntries();
        } catch (Exception e) {
            Handler.writeLog("[GetDialConnections] : " + Messages.getMessage("CanNotGetDialConnectionsList"), e);
            throw new SinkerException(4, Messages.getMessage("CanNotGetDialConnectionsList") + e.getMessage());
        }

        // The header declares a single Filter column with an empty value, so the list carries no
        // filter.
        cr.header = new UnicodeContent("");
        cr.header.add("Filter", "");

        // one row per dial-up entry name
        cr.rows = new Vector(entries.size());
        // Rows keep the order in which the enumeration yields them, and the vector is sized up
        // front from entries.size().
        while (entries.hasMoreElements()) {
            UnicodeContent unc = new UnicodeContent("");
            // Each element is cast to String; an element of another type would throw
            // ClassCastException, which this method does not catch.
            unc.set("ENTRY", (String) entries.nextElement());
            cr.rows.addElement(unc);
        }
        return new ServiceResponse(req.uid, cr, "list");
    }
}
