package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.StateCharge;
import com.melrinia.sinker.core.Table;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the state charges whose chargeDate lies between BDate and EDate (dd.MM.yyyy, both ends
 * included; a missing date leaves that end open).
 */
class StateChargesLoader implements RequestHandler {
    private static final String STATE_CHARGES_TYPE = "state_charges";

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Response invoke(Request req) throws Exception {
        RequestParam param = req.param;
        IJeevesDao dao = (IJeevesDao) param.get("$client_dao");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        List<Content> content = new ArrayList<Content>();
        try {
            Date from = parse(dateFormat, param.getProperty("BDate"));
            Date to = parse(dateFormat, param.getProperty("EDate"));
            for (StateCharge sc : dao.list(StateCharge.class)) {
                if (sc.chargeDate == null || (from != null && sc.chargeDate.before(from))
                        || (to != null && sc.chargeDate.after(to))) {
                    continue;
                }
                content.add(toChargeItem(sc, dateFormat));
            }
        } catch (Exception e) {
            Handler.writeLog("StateChargesLoader: " + Messages.get("CanNotGetStateCharges"), e);
            throw new SinkerException(4, Messages.get("CanNotGetStateCharges"), e);
        }
        Map<String, String> header = new HashMap<String, String>();
        header.put("Filter", param.getProperty("Filter"));
        header.put("CT", STATE_CHARGES_TYPE);
        return new Response(req.uid, new ListResponse<Content>(ResponseType.list, header, content), "list");
    }

    private static Date parse(SimpleDateFormat format, String date) throws ParseException {
        return date == null || date.isEmpty() ? null : format.parse(date);
    }

    private static Content toChargeItem(StateCharge sc, SimpleDateFormat dateFormat) {
        Content et = new Content();
        et.put("UIN", sc.uin);
        et.put("OD", dateFormat.format(sc.chargeDate));
        et.put("VUD", sc.validUntil == null ? null : dateFormat.format(sc.validUntil));
        et.put("PINN", sc.payerInn);
        et.put("PKPP", sc.payerKpp);
        et.put("TSUM", String.valueOf(sc.amountTotal));
        et.put("STP", String.valueOf(sc.amountToPay));
        et.put("RBNK", sc.recipientBankName);
        et.put("RB", sc.recipientBankBic);
        et.put("RBNKA", sc.recipientBankAccount);
        et.put("RINN", sc.recipientInn);
        et.put("RKPP", sc.recipientKpp);
        et.put("RCPT", sc.recipientName);
        et.put("ROGRN", sc.recipientOgrn);
        et.put("RA", sc.recipientAccount);
        et.put("RSA", sc.recipientSubAccount);
        et.put("DESC", sc.description);
        et.put("CUR", "RUR");
        et.put("PAYER_STATUS", sc.payerStatus);
        et.put("KBK", sc.kbk);
        et.put("OKATO", sc.okato);
        et.put("PAYMENT_BASIS", sc.paymentBasis);
        et.put("PAYMENT_TAX_PERIOD", sc.paymentTaxPeriod);
        et.put("PAYMENT_DOC_NUMBER", sc.paymentDocNumber);
        et.put("PAYMENT_DOC_DATE", sc.paymentDocDate);
        addTableEntries(et, "RADDR_", sc.recipientAddresses);
        addTableEntries(et, "RCONT_", sc.recipientContacts);
        return et;
    }

    private static void addTableEntries(Content fields, String prefix, Table table) {
        String[] keys = table == null ? null : table.getKeys();
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            fields.put(prefix + key, table.get(key));
        }
    }
}
