/*
 * Answers a read-only request for a list of contracts. invoke takes the DAO from the request
 * parameters, echoes the Filter value and the document type, and delegates to loadContracts.
 * loadContracts turns request properties into filter arguments (escaped strings, a parsed date, a
 * status array and two date matchers), calls listContract once, and maps each Contract into a
 * Content of display strings. Bad dates and DAO CountersExceptions both end as SinkerException
 * code 4.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.NumberUtils;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;
import com.jeeves.IMatcher;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class ContractsLoader implements RequestHandler {
    /**
     * One formatter parses request dates and formats result dates, so the pattern "dd.MM.yyyy"
     * must match what clients send and expect back; SimpleDateFormat keeps parse state, so each
     * call works on its own copy built from this pattern.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Written both into the response header content and into every row.
     */
    private static final String DOC_TYPE = "doc/contract";

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam reqContent = request.param;
        // The caller must already have placed the DAO in the request parameters under
        // "$client_dao"; nothing here creates one.
        IJeevesDao clientDao = (IJeevesDao) reqContent.get("$client_dao");

        Content respContent = new Content();
        respContent.put("Filter", reqContent.getProperty("Filter"));
        respContent.put("CT", DOC_TYPE);

        List<Content> list = loadContracts(clientDao, reqContent);

        // The rows and header are wrapped as ResponseType.list and sent back under the request's
        // uid so the reply pairs with its request.
        return new Response(request.uid, new ListResponse(ResponseType.list, respContent, list), "object");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    private List<Content> loadContracts(IJeevesDao clientDao, RequestParam reqContent) throws SinkerException {
        SimpleDateFormat sdf = new SimpleDateFormat(ContractsLoader.sdf.toPattern());
        // An absent or empty text filter becomes null; otherwise quotes and backslashes are
        // escaped before the value reaches the DAO.
        String contractNum = getStringParam(reqContent, "C_NUM");
        String contractDateStr = reqContent.getProperty("C_DATE");
        Date contractDate = null;
        // C_DATE is optional; a non-empty value that the pattern cannot parse becomes error code 4
        // naming the parameter.
        if (StringUtils.isNotEmpty(contractDateStr)) {
            try {
                contractDate = sdf.parse(contractDateStr);
            }
            catch (ParseException e) {
                throw new SinkerException(4, Messages.get("InvalidParam", "C_DATE"));
            }
        }
        String counteragentTitle = getStringParam(reqContent, "CA_NAME");
        String counteragentInn = getStringParam(reqContent, "CA_INN");
        String counteragentKpp = getStringParam(reqContent, "CA_KPP");
        String statuses = reqContent.getProperty("STATUS");
        // Statuses come as one string split on ';': "1;3" gives {1, 3}, and an empty string gives
        // an empty array rather than null; a non-numeric token makes Integer.valueOf throw
        // NumberFormatException.
        Integer st[] = null;
        if (statuses != null) {
            StringTokenizer stringTokenizer = new StringTokenizer(statuses, ";");
            st = new Integer[stringTokenizer.countTokens()];
            int i = 0;
            while (stringTokenizer.hasMoreTokens()) {
                st[i++] = Integer.valueOf(stringTokenizer.nextToken());
            }
        }

        MatcherMore bDateMatcher = null;
        String bDateStr = reqContent.getProperty("BDate");
        if (bDateStr != null && bDateStr.trim().length() != 0) {
            try {
                // Parsing starts at position 0, and any exception here is reported as an invalid
                // BDate with code 4.
                Date beginDate = sdf.parse(bDateStr, new ParsePosition(0));
                // MatcherMore uses Date.after, so a value equal to the begin date does not match;
                // MatcherLess below likewise excludes the end date.
                bDateMatcher = new MatcherMore(beginDate);
            }
            catch (Exception e) {
                throw new SinkerException(4, Messages.get("InvalidParam", "BDate"));
            }
        }

        MatcherLess eDateMatcher = null;
        String eDateStr = reqContent.getProperty("EDate");
        if (eDateStr != null && eDateStr.trim().length() != 0) {
            try {
                Date endDate = sdf.parse(eDateStr, new ParsePosition(0));
                eDateMatcher = new MatcherLess(endDate);
            }
            catch (Exception e) {
                throw new SinkerException(4, Messages.get("InvalidParam", "EDate"));
            }
        }

        try {
            // A single call applies every filter; arguments left null are those the request did
            // not supply.
            List<Contract> contracts = clientDao.listContract(contractNum, contractDate, counteragentTitle, counteragentInn, counteragentKpp, st, bDateMatcher, eDateMatcher);
            List<Content> list = new ArrayList<Content>();

            NumberFormat nf = NumberUtils.getFormat();

            for (Contract contract : contracts) {
                Content content = new Content();
                content.put("CT", DOC_TYPE);
                content.put("CONTRACT_CONCLUDE_DATE", sdf.format(contract.contractConcludeDate));
                content.put("CONTRACT_NUM", contract.contractNum);
                // Optional dates and sums become "" when null and are otherwise formatted with the
                // same date pattern or number format, so every such field is a string.
                content.put("CONTRACT_BEGIN_DATE", contract.contractBeginDate == null
                                                   ? ""
                                                   : sdf.format(contract.contractBeginDate));
                content.put("CONTRACT_END_DATE", contract.contractEndDate == null
                                                 ? ""
                                                 : sdf.format(contract.contractEndDate));
                content.put("CONTRACT_SUM", contract.contractSum == null
                                            ? ""
                                            : nf.format(contract.contractSum));
                content.put("IS_SUM_CONTROL", contract.isSumControl);
                content.put("COUNTERAGENT", contract.counteragent);
                content.put("COUNTERAGENT_INN", contract.counteragentInn);
                content.put("COUNTERAGENT_KPP", contract.counteragentKpp);
                content.put("DETAILS", contract.details);
                content.put("STARTING_EXECUTED_SUM", contract.startingExecutedSum == null
                                                     ? ""
                                                     : nf.format(contract.startingExecutedSum));
                content.put("EXECUTED", contract.executed == null
                                        ? ""
                                        : nf.format(contract.executed));
                content.put("ON_PROCESSING", contract.onProcessing == null
                                             ? ""
                                             : nf.format(contract.onProcessing));
                // Status, id and version are stored as decimal strings.
                content.put("ST", Integer.toString(contract.status));
                content.put("ID", Long.toString(contract.id));
                content.put("V", Long.toString(contract.version));
                list.add(content);
            }

            return list;
        }
        catch (CountersException e) {
            // Logged with its cause, then rethrown as code 4 under the same message key with the
            // CountersException attached.
            Handler.writeLog("ReferenceContentsLoader: " + Messages.get("CanNotLoadContractList"), e);
            throw new SinkerException(4, Messages.get("CanNotLoadContractList"), e);
        }
    }

    /**
     * Returns null instead of "" for a missing or empty property; otherwise returns the escaped
     * text.
     */
    private String getStringParam(RequestParam reqContent, String name) {
        String param = reqContent.getProperty(name);
        if (StringUtils.isEmpty(param)) {
            return null;
        }
        return addEscChar(param);
    }

    /**
     * Puts a backslash before each double quote and backslash, so a"b\ becomes a\"b\\; other
     * characters pass unchanged.
     */
    private String addEscChar(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        char c[] = s.toCharArray();
        for (int i = 0; i < s.length(); i++) {
            if (c[i] == '\"' || c[i] == '\\') {
                sb.append('\\');
            }
            sb.append(c[i]);
        }
        return sb.toString();
    }

    /**
     * Calls equals on the given value, so the value must not be null.
     */
    static class MatcherEquals implements IMatcher {
        private Date date;

        public MatcherEquals(Date date) {
            this.date = date;
        }

        @Override
        public boolean match(Object value) {
            return value.equals(date);
        }
    }

    /**
     * Casts the value to Date, so a non-Date value throws ClassCastException.
     */
    static class MatcherMore implements IMatcher {
        private Date date;

        public MatcherMore(Date date) {
            this.date = date;
        }

        @Override
        public boolean match(Object value) {
            Date d = (Date) value;
            return d.after(date);
        }
    }

    static class MatcherLess implements IMatcher {
        private Date date;

        public MatcherLess(Date date) {
            this.date = date;
        }

        @Override
        public boolean match(Object value) {
            Date d = (Date) value;
            return d.before(date);
        }
    }
}
