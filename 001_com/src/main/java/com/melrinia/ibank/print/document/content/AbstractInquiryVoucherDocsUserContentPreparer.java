package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Абстрактный класс-родитель для подготовки пользовательских данных документов InquiryVoucher
 */
public abstract class AbstractInquiryVoucherDocsUserContentPreparer implements IUserDataContentPreparer {

    /**
     * Calendar.clear() first so the cutoff carries no time-of-day or millisecond residue; dates
     * before this instant take the older layout.
     */
    private static final Date START_DATE_181_I; // дата документа, начиная с которой используется формат 181.i
    static {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2018, Calendar.MARCH, 1);
        START_DATE_181_I = cal.getTime();
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> context) {
        // A missing DATE_DOC goes to the newer layout, not the older one.
        Date dateDoc = (Date) document.get("DATE_DOC");
        // Older documents without CORRECTION_INDICATOR get no preparation at all, so their lists
        // are left exactly as the context holds them.
        if (dateDoc != null && dateDoc.before(START_DATE_181_I)) {
            String correctionIndicator = document.getValueByName("CORRECTION_INDICATOR");
            if (correctionIndicator != null) {
                prepareFor138i(document, context);
            }
        } else {
            prepareFor181i(context);
        }
    }

    /**
     * Получить название поля в контексте, в котором хранятся данные из строк табличной части документа.
     *
     *  @return название поля
     */
    protected abstract String getDocListFldName();

    /**
     * Подготовка данных для документов с датой ранее START_DATE_181_I.
     *
     * @param document документ
     * @param context контекст (данные для передачи в шаблоны печатных форм)
     */
    private void prepareFor138i(InfExportDocument document, Map<String, Object> context) {
        // сортируем табличные части документа и дополнительные сведения
        List<Map<String, Comparable>> docList = new ArrayList<>((List<Map<String, Comparable>>) context.get(getDocListFldName()));
        // The list is copied before sorting so the list originally stored in the context is not
        // reordered; rows without ROW_ID go last.
        docList.sort(Comparator.comparing(doc -> doc.get("ROW_ID"),
                Comparator.nullsLast(Comparator.naturalOrder())));
        context.put(getDocListFldName(), docList);
        // CTS must already be present in the context here; a missing list throws
        // NullPointerException from the ArrayList copy.
        List<Map<String, Comparable>> ctsList = new ArrayList<>((List<Map<String, Comparable>>) context.get("CTS"));
        ctsList.sort(Comparator.comparing(doc -> doc.get("ROW_ID"),
                Comparator.nullsLast(Comparator.naturalOrder())));
        context.put("CTS", ctsList);
        // если признак корректировки равен 1, то в заголовке печатной формы выводится звездочка
        // (с порядковым номером, если он известен)
        if ("1".equals(document.getValueByName("CORRECTION_INDICATOR"))) {
            String corrSerialNum = document.getValueByName("CORRECTION_SERIAL_NUM");
            // Example: serial number 2 gives "*(2)", no serial number gives "*". Any other
            // indicator value leaves CORRECTION_SIGN unset.
            context.put("CORRECTION_SIGN", corrSerialNum == null ? "*" : "*(" + corrSerialNum + ")");
        }
    }

    /**
     * Подготовка данных для документов с датой не ранее START_DATE_181_I (или без даты).
     * Табл.часть документа сортируется по дате корректировки, и из строк формируется
     * список дополнительных сведений (ADDED_INFO).
     *
     * @param context контекст (данные для передачи в шаблоны печатных форм)
     */
    private void prepareFor181i(Map<String, Object> context) {
        // сортируем табличные части документа
        List<Map<String, Comparable>> docList = new ArrayList<>((List<Map<String, Comparable>>)
                context.get(getDocListFldName()));
        // Rows without CORRECTION_DATE come first, then rows by ascending correction date; ties
        // and undated pairs fall back to ROW_ID with null ROW_ID last.
        docList.sort((doc1, doc2) -> {
            if (doc1.get("CORRECTION_DATE") == null && doc2.get("CORRECTION_DATE") == null) {
                return compareToWithNullLast(doc1.get("ROW_ID"), doc2.get("ROW_ID"));
            }
            if (doc1.get("CORRECTION_DATE") == null) {
                return -1;
            }
            if (doc2.get("CORRECTION_DATE") == null) {
                return 1;
            }
            int compareResult = doc1.get("CORRECTION_DATE").compareTo(doc2.get("CORRECTION_DATE"));
            if (compareResult != 0) {
                return compareResult;
            }
            return compareToWithNullLast(doc1.get("ROW_ID"), doc2.get("ROW_ID"));
        });
        context.put(getDocListFldName(), docList);
        // формируем список дополнительных сведений из строк табл.части документов, в которых таковые имеются
        List<Map<String, Object>> ctsList = new ArrayList<>();
        // CTS is rebuilt from the sorted rows, so its order follows the correction-date order and
        // replaces any CTS already in the context.
        for (Map<String, Comparable> doc : docList) {
            // ADDED_INFO is assumed to be a String; another Comparable type throws
            // ClassCastException.
            if (doc.get("ADDED_INFO") != null && !((String) doc.get("ADDED_INFO")).isEmpty()) {
                Map<String, Object> cts = new HashMap<>();
                cts.put("ROW_ID", doc.get("ROW_ID"));
                cts.put("CONTENT", doc.get("ADDED_INFO"));
                ctsList.add(cts);
            }
        }
        context.put("CTS", ctsList);
    }

    /**
     * Сравнить два Comparable-объекта; null считается большим любого другого объекта.
     *
     * @param a первый объект
     * @param b второй объект
     * @return ноль, если a == b; отрицательное число, если a < b; положительное число, если a > b.
     */
    private int compareToWithNullLast(Comparable a, Comparable b) {
        // Two nulls compare equal, which keeps the ordering consistent for the sort.
        if (a == null) {
            return b == null ? 0 : 1;
        }
        if (b == null) {
            return -1;
        }
        return a.compareTo(b);
    }

}
