/*
 * Prepares user content for inquiry documents that carry a correction indicator, sorting row lists
 * and deciding whether the old table layout applies, stored as IS_OLD_138i_TABLE. Subclasses
 * supply the content keys whose lists are sorted through getSortKeys. For a corrected document
 * (indicator "1") the old layout is chosen when no correction serial number is present, and
 * CORRECTION_SIGN is added. For any other indicator the document date is compared with a start
 * date read from a system property.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.ui.DateUtils;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * абстрактный класс заполнения содержимого данных
 */

public abstract class AbstractInquiryUserContentPreparer implements IUserDataContentPreparer{

    /**
     * Names the system property that holds the start date, in the DateUtils format; it is parsed
     * with the same formatter as DATE_DOC.
     */
    private static final String START_DATE_SETTING_KEY =
            "documents.3865_u.start_date";


    /**
     * заполнение контента для пользователя
     */
    public void prepare(PersistentDocument doc, Map content) {

        DocumentContent dc = RecordConverter.buildRecord(doc.getType(), doc.content);
        String indicator = dc.getValueByName("CORRECTION_INDICATOR");
        // With no indicator nothing is written and nothing is sorted, so IS_OLD_138i_TABLE stays
        // absent from the map.
        if (StringUtils.isEmpty(indicator)) return;

        sortListsByRowId(content);

        boolean isOldFormat;

        if ("1".equals(indicator)) {

            String correctionNum = dc.getValueByName("CORRECTION_SERIAL_NUM");
            isOldFormat = StringUtils.isEmpty(correctionNum);

            // Example: serial number 2 gives "*(2)"; an empty serial number gives "*" and marks
            // the old format.
            content.put("CORRECTION_SIGN", isOldFormat ? "*" : "*(" + correctionNum + ")");
        } else {

            String startDateStr = DocumentHistoryUtils.getSystemPropertyOrDefault(
                    START_DATE_SETTING_KEY, "28.12.2015");
            try {

                SimpleDateFormat sdf = DateUtils.getDateFormat();

                Date currDate = sdf.parse(dc.getValueByName("DATE_DOC"));
                Date startDate = sdf.parse(startDateStr);

                // Only dates strictly before the start date select the old layout; a document
                // dated on the start date itself gets the new one.
                isOldFormat = currDate.before(startDate);
            } catch (ParseException e) {
                throw new RuntimeException("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0434\u0430\u0442\u044b: '" + startDateStr + "'", e);
            }

        }
        content.put("IS_OLD_138i_TABLE", isOldFormat);
    }

    /**
     * сортировка данных по старшинству записи
     */
    @SuppressWarnings("unchecked")
    private void sortListsByRowId(Map content) {
        Comparator comparator = new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareByRowId((Map) o1, (Map) o2);
            }

            public int compareByRowId(Map o1, Map o2) {
                // Each list element must be a Map whose ROW_ID is a non-null Long, otherwise the
                // cast or compareTo throws; lists end up in ascending ROW_ID order.
                return ((Long) o1.get("ROW_ID")).compareTo((Long) o2.get("ROW_ID"));
            }
        };

        // Keys with no value are skipped; a present value must be an ArrayList, sorted in place,
        // so the put stores the same list again.
        for (String key: (List<String>) getSortKeys()) {
            ArrayList list = (ArrayList) content.get(key);
            if (list == null) continue;
            Collections.sort(list, comparator);
            content.put(key, list);
        }

    }


    /**
     * Returns the content keys, cast to String, whose row lists prepare sorts by ascending ROW_ID.
     */
    protected abstract List getSortKeys();

}
