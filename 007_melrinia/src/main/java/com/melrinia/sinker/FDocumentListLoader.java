/*
 * Lists documents for a named filter defined in the sys_res resource, optionally narrowed by
 * status, a BDate/EDate range on field [0] and a QUERY. Each child of the filter node names a
 * content type, a list of field indexes and an optional name map. The QUERY is rewritten from
 * mapped names to field indexes and joined with the date range. The result goes through
 * DateRangeFilter, and loadDocuments runs it for that type. Each loaded document is passed to
 * fillParams to add named fields, and all results are gathered into one list bundle.
 */
package com.melrinia.sinker;

import com.melrinia.ui.DocumentListLoader;
import com.melrinia.ui.ResourceNode;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.ParserFactory;
import com.melrinia.util.ChainedException;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.service.Response;
import com.melrinia.service.ObjectContent;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.TransportEngine;
import com.melrinia.ui.DateRangeFilter;
import com.melrinia.ui.Messages;
import com.melrinia.util.XmlElement;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class FDocumentListLoader extends DocumentListLoader {
    public FDocumentListLoader() {
    }

    @Override
    public Response handle(ServiceRequest request) throws ServiceException {
        Properties parameters = request.parameters;
        DatabaseSession session = (DatabaseSession) parameters.get("$client_db");
        String filterName = parameters.getProperty("Filter");
        if (filterName == null) {
            throw new ServiceException(4, Messages.getMessage("EmptyCategory"));
        }
        String statuses = parameters.getProperty("STATUS");
        Integer[] statusArr = null;
        // STATUS is a semicolon-separated list of integers, so "1;5;7" becomes {1, 5, 7};
        // non-numeric tokens throw NumberFormatException.
        if (statuses != null) {
            StringTokenizer st = new StringTokenizer(statuses, ";");
            int n = st.countTokens();
            statusArr = new Integer[n];
            for (int i = 0; i < n; ++i) {
                statusArr[i] = new Integer(st.nextToken());
            }
        }
        String beginDate = parameters.getProperty("BDate");
        String endDate = parameters.getProperty("EDate");
        String query = parameters.getProperty("QUERY");
        String exprn = null;
        // The dates are inserted verbatim, so BDate A and EDate B give "[0]>='A' && [0]<='B'", and
        // either bound may be absent.
        if (beginDate != null && beginDate.length() != 0) {
            exprn = "[0]>=\'" + beginDate + "\'";
        }
        if (endDate != null && endDate.length() != 0) {
            if (exprn != null) {
                exprn = exprn + " && " + "[0]<=\'" + endDate + "\'";
            } else {
                exprn = "[0]<=\'" + endDate + "\'";
            }
        }
        BudgetOperationBundle content = new BudgetOperationBundle();
        content.parameters = new KeyValueContent("Cp1251");
        content.parameters.putField("Filter", filterName);
        content.operations = new Vector();
        // Filter definitions are fetched from the server on every call.
        ResourceNode root = loadFilters();
        ResourceNode filterNode = root.lookupChild("filter[@name=" + filterName + "]");
        Enumeration filterList = filterNode.listAllChildren();
        while (filterList.hasMoreElements()) {
            ResourceNode filter = (ResourceNode) filterList.nextElement();
            String contentType = filter.getAttribute("type");
            String fieldList = filter.getAttribute("fields");
            String mapList = filter.getAttribute("map");
            Hashtable fieldMap = new Hashtable();
            // fields is a semicolon list of integer indexes; fieldMap holds each index string as
            // both key and value and tells loadDocuments which fields to load.
            StringTokenizer st = new StringTokenizer(fieldList, ";");
            int[] fields = new int[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String field = st.nextToken();
                fields[i++] = Integer.parseInt(field);
                fieldMap.put(field, field);
            }
            String[] map = null;
            // Map entries pair by position with fields, either as a plain name or as
            // name=template.
            if (mapList != null) {
                st = new StringTokenizer(mapList, ";");
                Vector v = new Vector();
                while (st.hasMoreTokens()) {
                    v.addElement(st.nextToken());
                }
                map = new String[v.size()];
                v.copyInto(map);
            }
            String actualExpr = null;
            if (query != null) {
                String mappedQuery = query;
                String pattern;
                String replacement;
                // Positional renaming: with fields "3;7", map "DATE;SUM" and QUERY "[SUM]>100",
                // the query becomes "[7]>100".
                for (int j = 0; map != null && j < map.length; ++j) {
                    pattern = "[" + map[j] + "]";
                    replacement = "[" + fields[j] + "]";
                    mappedQuery = org.apache.commons.lang.StringUtils.replace(mappedQuery, pattern, replacement);
                }
                if (exprn != null) {
                    actualExpr = mappedQuery + " && " + exprn;
                } else {
                    actualExpr = mappedQuery;
                }
            } else {
                actualExpr = exprn;
            }
            String modifiedQuery;
            try {
                // Parse errors from DateRangeFilter become code 4, carrying the original message.
                modifiedQuery = new DateRangeFilter(contentType, actualExpr).buildString();
            } catch (ChainedException ex) {
                throw new ServiceException(4, ex.getMessage(), ex);
            }
            String filterId = parameters.getProperty("FilterId");

            // An unknown type aborts the whole request, discarding rows already loaded for earlier
            // filters.
            if (SinkerServer.getEntityResource(contentType) == null) {
                throw new ServiceException(4, Messages.getMessage("UnknownDocumentType", contentType));
            }
            Vector documents = null;
            DocumentListFilter params = new DocumentListFilter();
            params.filterId = filterId;
            params.statuses = statusArr;
            params.query = modifiedQuery;
            try {
                // Only the exact string "true" enables external ids.
                boolean useExternalId = "true".equals(parameters.getProperty("USE_EXT_ID", "false"));
                documents = loadDocuments(session, contentType, fieldMap, params, useExternalId);
            } catch (ChainedException ex) {
                SinkerServer.logError("FDocumentListLoader: " + Messages.getMessage("CanNotGetDocumentsList"), ex);
                throw new ServiceException(4, Messages.getMessage("CanNotGetDocumentsList"), ex);
            }
            for (int j = 0; j < documents.size(); ++j) {
                KeyValueContent object = (KeyValueContent) documents.elementAt(j);
                fillParams(object, fields, map);
                content.operations.addElement(object);
            }
        }
        return new Response(request.queryName, content, "list");
    }

    /**
     * Sends a GET_RESOURCE request for RID entity/sys_res and parses its struct/filters XML
     * element into a ResourceNode tree. Any exception is printed and null is returned.
     */
    private static ResourceNode loadFilters() {
        try {
            String[] query = new String[]{"RID", "entity/sys_res"};
            ServiceRequest req = new ServiceRequest(null, "GET_RESOURCE", query, null);
            ObjectContent data = (ObjectContent) TransportEngine.getInstance().send(req).data;
            XmlElement element = (XmlElement) data.getFieldValue("struct/filters");
            return ParserFactory.getInstance().parse(element);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Adds named fields to a loaded document using the map entries. Plain entries copy the field
     * at the same position in fields, so map "DATE;SUM" with fields "3;7" sets DATE from "3" and
     * SUM from "7". A name=template entry builds text by replacing each marked field name with
     * that field's value, using "" when it is missing. Once a named entry appears, every later
     * entry must be named too.
     */
    private static void fillParams(KeyValueContent document, int[] fields, String[] map) throws ServiceException {
        int shift = -1;
        String name;
        boolean namedEntrySeen = false;
        String pattern;
        for (int i = 0; map != null && i < map.length; ++i) {
            pattern = map[i];
            int pos = pattern.indexOf("=");
            if (pos != -1) {
                namedEntrySeen = true;
            }
            // A plain entry after a named one is rejected with EmptyCategory.
            if (namedEntrySeen) {
                if (pos == -1) {
                    throw new ServiceException(4, Messages.getMessage("EmptyCategory"));
                }
                name = pattern.substring(0, pos);
                pattern = pattern.substring(pos + 1);
                // The template is rescanned once per field index, each pass working on the
                // previous pass's output; shift grows by one for each substitution.
                for (int j = 0; j < fields.length; ++j) {
                    StringBuffer buffer = new StringBuffer();
                    for (int k = 0; k < pattern.length(); ++k) {
                        char c = pattern.charAt(k);
                        if (c != 123) {
                            buffer.append(c);
                            continue;
                        }
                        int closingbrace = pattern.indexOf(125, k);
                        String field = pattern.substring(k + 1, closingbrace);
                        // Marked text between opening and closing markers is looked up as a field
                        // name of the document.
                        String value = document.getString(field);
                        buffer.append(value != null ? value : "");
                        k = closingbrace;
                        ++shift;
                    }
                    pattern = buffer.toString();
                }
                document.setField(name, pattern);
            } else {
                // Plain entries use their own position i to choose the field index.
                int pos_ = i;
                if (shift > 0) {
                    pos_ += shift;
                }
                document.setField(map[i],
                        document.getString(Integer.toString(fields[pos_])));
            }
        }
    }
}
