package com.melrinia.sinker;

import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.DateUtils;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.sinker.core.SentMessageInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * GET_SMS_REPORT: the notifications sent over one channel (ADDRESS_TYPE) between BDate and EDate
 * (both days included), optionally of one MESSAGE_TYPE, sorted by SORTING_ORDER ("field [DESC]").
 * TYPE sms_detailed_report gives one row per message; sms_client_report one row per address with
 * the number of its messages and parts.
 */
public class SmsReportLoader implements RequestHandler {

    public boolean usesClientDb() {
        return true;
    }

    public Response handle(ServiceRequest req) throws ServiceException {
        Properties params = req.parameters;
        DatabaseSession session = (DatabaseSession) params.get("$client_db");
        SimpleDateFormat dateFormat = DateUtils.getDateFormat();
        SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        try {
            Date begin = dateFormat.parse(params.getProperty("BDate"));
            Calendar end = Calendar.getInstance();
            end.setTime(dateFormat.parse(params.getProperty("EDate")));
            end.add(Calendar.DATE, 1);
            String messageType = params.getProperty("MESSAGE_TYPE");
            ObjectQuery query = new ObjectQuery(SentMessageInfo.class, "addressType == {0} && statusTime >= {1} && statusTime < {2}"
                    + (messageType == null ? "" : " && messageType == {3}"));
            query.setParameter(0, params.getProperty("ADDRESS_TYPE"));
            query.setParameter(1, begin);
            query.setParameter(2, end.getTime());
            if (messageType != null)
                query.setParameter(3, messageType);
            SortableObjectSet messages = session.query(query);
            String order = params.getProperty("SORTING_ORDER", "").trim();
            if (order.length() > 0) {
                String[] parts = order.split("\\s+");
                messages.sort(parts[0], parts.length > 1 && parts[1].equalsIgnoreCase("DESC") ? "-" : "+"); // the set sorts ascending on "+"
            }

            boolean byClient = "sms_client_report".equals(params.getProperty("TYPE"));
            Map rows = new LinkedHashMap();
            for (Enumeration e = messages.enumerate(); e.hasMoreElements();) {
                SentMessageInfo m = (SentMessageInfo) e.nextElement();
                int parts = m.parts == null ? 0 : Integer.parseInt(m.parts.trim());
                KeyValueContent row = (KeyValueContent) rows.get(m.address);
                if (byClient && row != null) {
                    row.putField("MESSAGES", Integer.toString(Integer.parseInt(row.getString("MESSAGES")) + 1));
                    row.putField("PARTS", Integer.toString(Integer.parseInt(row.getString("PARTS")) + parts));
                    continue;
                }
                row = new KeyValueContent("");
                row.putField("ADDRESS", m.address);
                row.putField("PARTS", Integer.toString(parts));
                if (byClient) {
                    row.putField("MESSAGES", "1");
                    rows.put(m.address, row);
                } else {
                    row.putField("MESSAGE_ID", Long.toString(m.messageId));
                    row.putField("SEND_TIME", m.statusTime == null ? "" : timeFormat.format(m.statusTime));
                    row.putField("MESSAGE_TYPE", m.messageType);
                    row.putField("BODY", m.body);
                    rows.put(new Long(m.messageId), row);
                }
            }

            BudgetOperationBundle result = new BudgetOperationBundle();
            result.operations = new Vector(rows.values());
            result.parameters = new KeyValueContent("Cp1251");
            result.parameters.putField("BDate", params.getProperty("BDate"));
            result.parameters.putField("EDate", params.getProperty("EDate"));
            return new Response(req.queryName, result, "list");
        } catch (ParseException e) {
            throw new ServiceException(4, Messages.getMessage("CanNotGetSmsReport"), e);
        } catch (ChainedException e) {
            SinkerServer.logError("SmsReportLoader: " + Messages.getMessage("CanNotGetSmsReport"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotGetSmsReport"), e);
        }
    }
}
