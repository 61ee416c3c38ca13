/*
 * Fills an Excel template through the jXLS transformer and writes the workbook to a stream. Both
 * export methods build the same bean map: an optional "header" Store and a "list" of Store rows.
 * In every map each key is upper-cased and each null value becomes an empty string.
 * Payment-registry rows also get fixed fields that addCommonData copies from short source keys.
 * Column names given in hiddenColumns are quoted and passed to the transformer for hiding.
 */
package com.melrinia.sinker.export.xls;

import com.melrinia.ibank.export.machine.opers.OperationsReport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jxls.transformer.XLSTransformer;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class ExportXls {
    public static void exportPaymentRegistry(List<Map<String, String>> in, InputStream template, OutputStream out,
            String[] hiddenColumns, Map<String, String> header) throws IOException {
        Map<String, Object> properties = new HashMap();

        if (header != null) {
            Map<String, Object> headerProperties = new HashMap();

            for (Object action : header.keySet()) {
                if (action instanceof String) {
                    String key = (String) action;
                    // Keys are upper-cased because Store.get upper-cases the key it is asked for,
                    // so a header key "date" is stored as "DATE" and is found by get("date") or
                    // get("Date").
                    headerProperties.put(key.toUpperCase(), correctValue(header.get(key)));
                }
            }

            // The template reads these values under the name "header"; the Store is built with the
            // default row index 0.
            properties.put("header", new Store(headerProperties));
        }

        List<Store> storeList = new ArrayList<Store>();
        int index = 0;

        for (Map<String, String> values : in) {
            Map<String, Object> values2 = new HashMap();

            for (Map.Entry<String, String> entrySet : values.entrySet()) {
                // Keys that differ only in case, such as "sum" and "SUM", collapse into one entry,
                // and which value survives depends on HashMap iteration order.
                values2.put(entrySet.getKey().toUpperCase(), correctValue(entrySet.getValue()));
            }

            // This runs after the copy loop, so its entries replace copied ones. For a row {"id":
            // "5"}, the loop first stores ID = "5", and then ID is overwritten with "" because the
            // source has no exact "ID" key.
            addCommonData(values2, values);

            // The pre-increment makes row numbers start at 1, so the third row gets index 3, which
            // is read back through Store.getIndex.
            storeList.add((new Store(values2, ++index)));
        }

        properties.put("list", storeList);

        if (storeList.isEmpty()) {
            // With no rows, the method returns before reading the template, so nothing is written
            // to out. exportOpers has no such check and transforms even an empty list.
            return;
        }

        XLSTransformer transformer = new XLSTransformer();

        if (hiddenColumns != null && hiddenColumns.length != 0) {
            transformer.setColumnPropertyNamesToHide(makeColumnsToHide(hiddenColumns));
        }

        try {
            transformer.transformXLS(template, properties).write(out);
        } catch (InvalidFormatException e) {
            // An InvalidFormatException from a malformed template is rethrown as IOException,
            // keeping IOException as the method's only checked exception.
            throw new IOException(e);
        }
    }

    /**
     * По отчету и шаблону создается excel-документ и записывается в поток.
     * Колонки, перечисленные в hiddenColumns, скрываются.
     *
     * @param report
     * @param template
     * @param out
     * @param hiddenColumns
     */
    public static void exportOpers(OperationsReport report, InputStream template, OutputStream out, String[] hiddenColumns)
            throws IOException {
        Map<String, Object> properties = new HashMap();
        Map<String, String> header = report.getHeader();

        if (header != null) {
            Map<String, Object> headerProperties = new HashMap();

            for (String action : header.keySet()) {
                headerProperties.put(action.toUpperCase(), correctValue(header.get(action)));
            }

            properties.put("header", new Store(headerProperties));
        }

        List<Store> storeList = new ArrayList<Store>();
        Iterator<Map<String, String>> it = report.getTopics();
        int index = 0;

        while (it.hasNext()) {
            Map<String, String> topic = it.next();
            Map<String, Object> topicProperties = new HashMap();

            for (Map.Entry<String, String> entrySet : topic.entrySet()) {
                topicProperties.put(entrySet.getKey().toUpperCase(), correctValue(entrySet.getValue()));
            }

            // Topics are numbered from 1, in the order the report's iterator returns them; unlike
            // payment-registry rows, they get no addCommonData fields.
            storeList.add(new Store(topicProperties, ++index));
        }

        properties.put("list", storeList);

        XLSTransformer transformer = new XLSTransformer();

        if (hiddenColumns != null && hiddenColumns.length != 0) {
            transformer.setColumnPropertyNamesToHide(makeColumnsToHide(hiddenColumns));
        }

        try {
            transformer.transformXLS(template, properties).write(out);
        } catch (InvalidFormatException e) {
            throw new IOException(e);
        }
    }

    // Имена скрываемых колонок оборачиваются в одинарные кавычки
    private static String[] makeColumnsToHide(String[] in) {
        String[] out = new String[in.length];

        for (int i = 0; i < in.length; i++) {
            out[i] = "'" + in[i] + "'";
        }

        return out;
    }

    private ExportXls() {
    }

    private static Object correctValue(Object value) {
        // Null becomes an empty string, so template cells get empty text rather than a null value.
        return value == null ? "" : value;
    }

    private static void addCommonData(Map<String, Object> storage, Map<String, String> source) {
        // DATE_TIME is the time of the document's last status, the list row's "T" field.
        storage.put("BANK_COMMENT", correctValue(source.get("C")));
        storage.put("CL_COMMENT", correctValue(source.get("COM")));
        storage.put("OWNER_ID", correctValue(source.get("OWNER_ID")));
        storage.put("ID", correctValue(source.get("ID")));
        storage.put("VERSION", correctValue(source.get("V")));
        storage.put("DATE_TIME", correctValue(source.get("T")));
    }
}
