/*
 * Answers a request for state charges whose charge date lies between the BDate and EDate request
 * values. handle runs the date-range query on the client session and converts each charge into an
 * EncodedText row with toChargeItem. The rows are wrapped with a parameter block holding the
 * echoed Filter and the content type into a list response. Database failures are logged and
 * rethrown as ServiceException with code 4.
 */
package com.melrinia.sinker;

import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.EncodedText;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.sinker.core.StateCharge;
import com.melrinia.sinker.core.Table;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class StateChargesLoader implements RequestHandler {
    private static final String STATE_CHARGES_TYPE = "state_charges";
    /**
     * Formats dates as two-digit day and month followed by a four-digit year, separated by dots.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");


    public boolean usesClientDb() {
        return true;
    }

    public Response handle(ServiceRequest req) throws ServiceException {
        Properties reqParams = req.parameters;
        // поиск объекта сессии
        DatabaseSession session = (DatabaseSession) reqParams.get("$client_db");
        String bdate = reqParams.getProperty("BDate");
        String edate = reqParams.getProperty("EDate");

        try {
            ObjectQuery charges_query = new ObjectQuery(StateCharge.class,
                "chargeDate>={0} && chargeDate<={1}");
            // The bounds are the raw request strings; how they compare with stored dates is
            // decided by the query engine.
            charges_query = charges_query.setParameter(0, bdate).setParameter(1, edate);
            SortableObjectSet state_charges = session.query(charges_query);
            // генерация ответа
            Vector content = new Vector();
            for (Enumeration e = state_charges.enumerate(); e.hasMoreElements();)
                content.add(toChargeItem((StateCharge) e.nextElement()));

            KeyValueContent params = new KeyValueContent(STATE_CHARGES_TYPE);
            // Filter is echoed back unchanged; CT names the content type, the same value each row
            // is created with.
            params.setField("Filter", reqParams.getProperty("Filter"));
            params.setField("CT", STATE_CHARGES_TYPE);
            BudgetOperationBundle cbb = new BudgetOperationBundle();
            cbb.parameters = params;
            cbb.operations = content;
    
            return new Response(req.queryName, cbb, "list");
        } catch (ChainedException ce) {
            SinkerServer.logError("StateChargesLoader: " + Messages.getMessage("CanNotGetStateCharges"), ce);
            throw new ServiceException(4, Messages.getMessage("CanNotGetStateCharges"), ce);
        }
    }

    /**
     * Maps each charge field to a short key: numbers go through String.valueOf, the currency is
     * always RUR, and a missing valid-until date gives a null VUD instead of a formatting error.
     */
    private EncodedText toChargeItem(StateCharge sc) {
        EncodedText et = new EncodedText(STATE_CHARGES_TYPE);
        et.setField("UIN", sc.uin);
        et.setField("OD", dateFormat.format(sc.chargeDate));
        et.setField("VUD", sc.validUntil == null ? null : dateFormat.format(sc.validUntil));
        et.setField("PINN", sc.payerInn);
        et.setField("PKPP", sc.payerKpp);
        et.setField("TSUM", String.valueOf(sc.amountTotal));
        et.setField("STP", String.valueOf(sc.amountToPay));
        et.setField("RBNK", sc.recipientBankName);
        et.setField("RB", sc.recipientBankBic);
        et.setField("RBNKA", sc.recipientBankAccount);
        et.setField("RINN", sc.recipientInn);
        et.setField("RKPP", sc.recipientKpp);
        et.setField("RCPT", sc.recipientName);
        et.setField("ROGRN", sc.recipientOgrn);
        et.setField("RA", sc.recipientAccount);
        et.setField("RSA", sc.recipientSubAccount);
        et.setField("DESC", sc.description);
        et.setField("CUR", "RUR");
        et.setField("PAYER_STATUS", sc.payerStatus);
        et.setField("KBK", sc.kbk);
        et.setField("OKATO", sc.okato);
        et.setField("PAYMENT_BASIS", sc.paymentBasis);
        et.setField("PAYMENT_TAX_PERIOD", sc.paymentTaxPeriod);
        et.setField("PAYMENT_DOC_NUMBER", String.valueOf(sc.paymentDocNumber));
        et.setField("PAYMENT_DOC_DATE", sc.paymentDocDate);
        addTableEntries(et, "RADDR_", sc.recipientAddresses);
        addTableEntries(et, "RCONT_", sc.recipientContacts);

        return et;
    }

    /**
     * Flattens a table into fields by prefixing each key, so a key NAME in the address table
     * becomes RADDR_NAME; a table whose keys are null adds nothing.
     */
    private void addTableEntries(EncodedText fields, String prefix, Table table) {
        String[] keys = table.getKeys();
        if (keys == null)
            return;
        for (int i = 0; i < keys.length; ++i)
            fields.setField(prefix + keys[i], table.get(keys[i]));
    }
}
