/*
 * Answers a document-list request by loading documents for every filter item registered under the
 * requested category and merging them into one list response. The category comes from "Filter" and
 * is looked up in a filters resource that is parsed on each call. For each item, the user query's
 * field names are rewritten to that item's numeric field indexes and joined with a date range on
 * field [0]. The result is translated by QueryTranslator and passed with the statuses to the
 * inherited selectDocuments. Each returned Content then has its numeric keys renamed and its
 * derived fields filled by extractFields.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;
import com.google.gson.reflect.TypeToken;

import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.query.QueryTranslator;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;
import com.melrinia.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class FDocumentListLoader extends DocumentListLoader {

    private static final String SYS_RES_MODULE = "sys_res";

    @Override
    public Response invoke(Request req) throws SinkerException {
        RequestParam param = req.param;
        IJeevesDao ijeevesDao = (IJeevesDao) param.get("$client_dao");
        String category = param.getProperty("Filter");
        // A category is required because it is both the key into the filters map and the value
        // echoed in the response header.
        if (category == null) {
            throw new SinkerException(4,
                    Messages.get("EmptyCategory"));
        }
        // Статусы
        Integer[] statuses = tokenizeStatuses(param.getProperty("STATUS"));
        // Дата
        String bDateStr = param.getProperty("BDate");
        String eDateStr = param.getProperty("EDate");
        String query = param.getProperty("QUERY");
        String filter = null;
        // Null and empty date strings are both ignored, and the values are inserted as quoted
        // literals. With only EDate = X set, the filter becomes "[0]<='X'", and with both set it
        // becomes "[0]>='B' && [0]<='X'".
        if (bDateStr != null && bDateStr.length() != 0) {
            filter = "[0]>='" + bDateStr + "'";
        }
        if (eDateStr != null && eDateStr.length() != 0) {
            if (filter != null) {
                filter += " && [0]<='" + eDateStr + "'";
            } else {
                filter = "[0]<='" + eDateStr + "'";
            }
        }
        ListResponse<Map<String, String>> response = new ListResponse<Map<String, String>>();
        Map<String, String> header = new HashMap<String, String>();
        List<Map<String, String>> container = new ArrayList<>();
        header.put("Filter", category);
        Map<String, List<FilterItem>> filters = getFilters();
        List<FilterItem> filterItems = filters.get(category);
        // A category missing from the resource is rejected before any document is loaded.
        if (filterItems == null) {
            throw new SinkerException(4,
                    Messages.get("CantNotFindFilter", category));
        }
        for(FilterItem fi : filterItems) {
            List<Content> docList;
            String type = fi.type;
            String fields = fi.fields;
            String map = fi.map;
            Hashtable<String, String> fldTable = new Hashtable<String, String>();
            int[] fldmap = null;
            // The fields entry is a semicolon-separated list of integer indexes, and a non-numeric
            // token makes Integer.parseInt throw. fldmap keeps the tokens in their original order
            // for the positional lookups in the query rewrite and in extractFields. fldTable holds
            // each token as both key and value and is passed to selectDocuments.
            StringTokenizer st = new StringTokenizer(fields, ";");
            int cnt = st.countTokens();
            fldmap = new int[cnt];
            int i = 0;
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                int idx = Integer.parseInt(s);
                fldmap[i++] = idx;
                fldTable.put(s, s);
            }
            List<String> includeFlds = new ArrayList<String>();
            // Map entries are either plain names matched by position to fldmap, or derived entries
            // of the form name=template.
            if (map != null) {
                st = new StringTokenizer(map, ";");
                while (st.hasMoreTokens()) {
                    includeFlds.add(st.nextToken());
                }
            }
            String nq = null;
            if (query != null) {
                nq = query;
                // проходимся по всем.
                for (int m = 0; m < includeFlds.size(); m++) {
                    nq = Utils.replaceAll(nq, "["
                            + includeFlds.get(m) + "]", "[" + fldmap[m] + "]");
                }
            }
            // The user query goes first and the date range second, joined by &&. If both are null,
            // the translator receives null.
            String cq = filter;
            if (cq == null) {
                cq = nq;
            } else {
                if (nq != null) {
                    cq = nq + " && " + cq;
                }
            }

            QueryTranslator qt = new QueryTranslator(type, cq);
            cq = qt.getJeevesQueryString();
            // FilterId and the statuses are the same for every filter item; only the type and the
            // query differ per item.
            String filterId = param.getProperty("FilterId");
            if (Handler.getDocDefenition(type) == null) {
                throw new SinkerException(4,
                        Messages.get("UnknownDocumentType", type));
            }
            Filter filterObj = new Filter();
            filterObj.filterId = filterId;
            filterObj.status = statuses;
            filterObj.query = cq;
            try {
                // The external-ID flag is on only when USE_EXT_ID is exactly "true"; a missing
                // value defaults to "false".
                boolean includeDocumentExternalID = "true".equals(param.getProperty("USE_EXT_ID", "false"));
                List<Content> lst = selectDocuments(ijeevesDao, type, fldTable,
                        filterObj, includeDocumentExternalID);
                docList = lst;
            } catch (CountersException ce) {
                Handler.writeLog("FDocumentListLoader: " + Messages.get("CanNotGetDocumentsList"), ce);
                throw new SinkerException(4,
                        Messages.get("CanNotGetDocumentsList"), ce);
            }
            // Each Content is changed in place before it is added, and the container collects
            // results from all filter items in resource order.
            for (Content nc : docList) {
                extractFields(nc, fldmap, includeFlds);
                container.add(nc);
            }
        }
        response.setResponseType(ResponseType.list);
        response.setHeader(header);
        response.setContent(container);
        return new Response(req.uid, response, "list");
    }

    /**
     * Reads the "handlers/filters" resource from the sys_res module and parses it with Gson as a
     * map from category to FilterItem list. Any exception is printed and null is returned instead.
     */
    private static Map<String, List<FilterItem>> getFilters() {
            try {
                String fcreterias = Handler.getResourceAsString(SYS_RES_MODULE, "handlers/filters");
                Map<String, List<FilterItem>> filters = OfflineUtils.parseObject(fcreterias, new TypeToken<Map<String, List<FilterItem>>>() {});
                return filters;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
    }

    /**
     * Walks the map entries in order. A plain entry at position i moves the value stored under the
     * numeric key fldmap[i + adj] to its name and removes the numeric key. A derived entry builds
     * its value from a template in which each {name} is replaced by the current value of that key,
     * or by "" if it is absent. adj starts at -1 and grows by one per placeholder, so the shift
     * only applies once two or more placeholders have been seen.
     */
    private static void extractFields(Content nc, int[] fldmap, List<String> includeFlds) {
        int adj = -1;
        for(int i = 0; i < includeFlds.size(); i++) {
            String aname = includeFlds.get(i);
            int idx = aname.indexOf("=");
            boolean isDerivedField = idx != -1;
            if (isDerivedField) {
                String vname = aname.substring(0, idx);
                String template = aname.substring(idx + 1);
                // заменяем все вхождения {[имя поля]}
                int i2=0;
                StringBuilder sbVal = new StringBuilder();
                while (i2 < template.length()) {
                    char ch = template.charAt(i2);
                    // A '{' with no closing '}' makes indexOf return -1, and substring then throws
                    // StringIndexOutOfBoundsException.
                    if (ch == '{') {
                        int idx2 = template.indexOf('}', i2);
                        String fname = template.substring(i2+1, idx2);
                        // выбираем значение этого поля
                        String fvalue = nc.get(fname);
                        if (fvalue == null) {
                            fvalue = "";
                        }
                        sbVal.append(fvalue);
                        adj++;
                        i2 = idx2 + 1;
                    } else {
                        sbVal.append(ch);
                        i2++;
                    }
                }
                nc.put(vname, sbVal.toString());
            } else {
                int adjFldmap = i;
                // Example: map "A;S={A}{B};C" with fields "3;7;9;11". A takes key "3" and S uses
                // two placeholders, so adj is 1. C at i=2 then reads fldmap[3], which is key "11".
                if (adj > 0) {
                    adjFldmap += adj;
                }
                String x = Integer.toString(fldmap[adjFldmap]);
                nc.put(aname, nc.get(x));
                nc.remove(x);
            }
        }	
    }

    /**
     * Gson fills these fields from the filters resource. type is the document type, while fields
     * and map are the semicolon lists described above.
     */
    static class FilterItem {
        String type;
        String map;
        String fields;

        private FilterItem() {}
    }
}
