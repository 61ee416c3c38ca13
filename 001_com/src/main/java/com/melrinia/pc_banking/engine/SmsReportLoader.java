package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.SentMessageInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The report of notifications the bank sent the client (SentMessageInfo) over a period and one
 * channel: "sms_detailed_report" gives one row per message, "sms_client_report" one row per
 * address with its count of messages and of SMS parts. The header gets TOTAL_MESSAGES and
 * TOTAL_PARTS.
 */
public class SmsReportLoader implements RequestHandler {
    static final String CLIENT_REPORT = "sms_client_report";

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Response invoke(Request req) throws Exception {
        RequestParam param = req.param;
        IJeevesDao dao = (IJeevesDao) param.get("$client_dao");
        Date begin = DateUtils.getSDF().parse(param.getProperty("BDate"));
        Date end = DateUtils.getSDF().parse(param.getProperty("EDate"));
        Map<String, String> header = new HashMap<String, String>();
        header.put("BEGIN_DATE", DateUtils.formatDate(begin));
        header.put("END_DATE", DateUtils.formatDate(end));
        List<Content> items = loadItems(dao, begin, DateUtils.getEndOfDay(end), param.getProperty("ADDRESS_TYPE"),
                param.getProperty("MESSAGE_TYPE"), param.getProperty("TYPE"), param.getProperty("SORTING_ORDER"), header);
        return new Response(req.uid, new ListResponse<Content>(ResponseType.list, header, items), "object");
    }

    /**
     * Messages whose status time lies in [begin, end] on the channel with the given code (and of
     * the given type, when one is given), in the order they were sent.
     */
    public List<Content> loadItems(IJeevesDao dao, Date begin, Date end, String channelCode, String messageType,
                                   String reportType, String sortingOrder, Map<String, String> header)
            throws SinkerException {
        List<SentMessageInfo> messages = new ArrayList<SentMessageInfo>();
        try {
            for (SentMessageInfo info : dao.list(SentMessageInfo.class)) {
                if (info.statusTime == null || info.statusTime.before(begin) || info.statusTime.after(end)) {
                    continue;
                }
                if (channelCode != null && !channelCode.equals(info.addressType)) {
                    continue;
                }
                if (messageType != null && !messageType.isEmpty() && !messageType.equals(info.messageType)) {
                    continue;
                }
                messages.add(info);
            }
        } catch (Exception e) {
            Handler.writeLog("SmsReportLoader: " + Messages.get("CanNotLoadSmsReport"), e);
            throw new SinkerException(4, Messages.get("CanNotLoadSmsReport"), e);
        }
        messages.sort(Comparator.comparing((SentMessageInfo m) -> m.statusTime));
        int totalParts = 0;
        List<Content> items = new ArrayList<Content>();
        Map<String, Content> byAddress = new LinkedHashMap<String, Content>();
        for (SentMessageInfo m : messages) {
            int parts = parts(m);
            totalParts += parts;
            if (CLIENT_REPORT.equals(reportType)) {
                Content row = byAddress.get(m.address);
                if (row == null) {
                    row = new Content();
                    row.put("ADDRESS", m.address);
                    row.put("MESSAGES", "0");
                    row.put("PARTS", "0");
                    byAddress.put(m.address, row);
                    items.add(row);
                }
                row.put("MESSAGES", Integer.toString(Integer.parseInt(row.get("MESSAGES")) + 1));
                row.put("PARTS", Integer.toString(Integer.parseInt(row.get("PARTS")) + parts));
            } else {
                Content row = new Content();
                row.put("MESSAGE_ID", Long.toString(m.messageId));
                row.put("ADDRESS", m.address);
                row.put("SEND_TIME", DateUtils.formatDateTime(m.statusTime));
                row.put("MESSAGE_TYPE", m.messageType);
                row.put("BODY", m.body);
                row.put("PARTS", Integer.toString(parts));
                items.add(row);
            }
        }
        header.put("TOTAL_MESSAGES", Integer.toString(messages.size()));
        header.put("TOTAL_PARTS", Integer.toString(totalParts));
        return items;
    }

    /** A message without a parts count went as one part. */
    private static int parts(SentMessageInfo m) {
        try {
            return m.parts == null || m.parts.isEmpty() ? 1 : Integer.parseInt(m.parts.trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }
}
