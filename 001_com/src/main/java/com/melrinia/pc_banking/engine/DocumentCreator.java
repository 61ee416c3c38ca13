/*
 * Builds a new document template for a request: a proposed document number, today's date and the
 * document type, keyed first as N, D and T and then also under the type's own number and date
 * field names. The number comes from scanning stored documents of the type with stateful matchers.
 * MaxDateDoc finds the latest document date this year and MaxRecentNum the highest number on that
 * day. When that result is not unique within the configured uniqueness period, the number comes
 * instead from the highest number in that period or from the first free gap in it. Optionally the
 * scan is limited to documents whose account columns equal the request's values, and static state
 * is limited to a lock-guarded date formatter, a field table and status arrays built at class
 * load.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.MetaSectionField;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.EnumeratedDocumentCreatorUtils;
import com.melrinia.sinker.util.IMaxDateDocMatcher;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.jeeves.IMatcher;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Keeps no instance state; everything a call needs comes from the request or from the static
 * members.
 */
@SuppressWarnings("unchecked")
public class DocumentCreator implements RequestHandler {

  /**
   * SimpleDateFormat is not thread-safe, and this static instance is shared by every request, so
   * it is used only through formatSdf, under its lock.
   */
  private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
  /**
   * Maps a document type to a table from request parameter names to row column indexes, stored as
   * strings that isFieldsToCheckDiffer parses back with Integer.parseInt; filled once in the
   * static block and only read afterwards.
   */
  private static final Map<String, Properties> fieldNames = new HashMap<>();

  private static String formatSdf(Date date) {
    synchronized (sdf) {
      return sdf.format(date);
    }
  }

  static {
    // For doc/payment, request parameter "acc" is compared with column 5 of stored rows and "bic"
    // with column 8.
    Properties doc1FieldNames = new Properties();
    doc1FieldNames.put("acc", "5");
    doc1FieldNames.put("bic", "8");
    fieldNames.put("doc/payment", doc1FieldNames);
  }

  /**
   * Status codes passed to the DAO for every type except doc/bargain_confirmation: all statuses
   * but DELETED_AFTER_REJECT.
   */
  private static final Integer[] STATUSES_WITHOUT_DELETE_AFTER_REJECT = Arrays.stream(Status.values())
          .filter(status -> {
            if (status != Status.DELETED_AFTER_REJECT) {
              return true;
            }
            return false;
          })
          .map(Status::intValue).toArray(Integer[]::new);

  /**
   * Status codes for doc/bargain_confirmation, which also leave out DELIVERED_TO_CLIENT and
   * ARCHIVED, so such documents take no part in its numbering.
   */
  private static final Integer[] STATUSES_BARGAIN_CONFIRMATION = Arrays.stream(Status.values())
          .filter(status -> {
            if (status != Status.DELETED_AFTER_REJECT
                    && status != Status.DELIVERED_TO_CLIENT
                    && status != Status.ARCHIVED) {
              return true;
            }
            return false;
          })
          .map(Status::intValue).toArray(Integer[]::new);

  @Override
  public boolean isReadOnly() {
    return false;
  }

  /**
   * Reads the DAO from the "$client_dao" parameter and the type from Content-Type, rejects a
   * missing or unknown type with code 4, and returns the corrected template as an "object"
   * response tied to the request uid.
   */
  @Override
  public Response invoke(Request request) throws SinkerException {
    Map<String, String> template = null;
    IJeevesDao dao = (IJeevesDao) request.param.get("$client_dao");
    RequestParam param = request.param;
    String docType = param.getProperty("Content-Type");
    if (docType == null) {
      throw new SinkerException(4,
              Messages.get("ParamNotFound", "ContentType"));
    }

    ContentMeta contentMeta = ContentConverter.getDocDef(docType);
    if (contentMeta == null) {
      throw new SinkerException(4, Messages.get("UnknownDocumentType", docType));
    }

    template = createTemplate(docType, dao, param);
    return new Response(request.uid, correctTemplate(template, docType), "object");
  }

  /**
   * Unlike invoke, this entry point does not check first that the document type is known.
   */
  public Map<String, String> createCorrectTemplate(String docType, IJeevesDao dao, RequestParam param)
          throws SinkerException {
    return correctTemplate(createTemplate(docType, dao, param), docType);
  }

  /**
   * N may be null or empty (see getNumber); D is today's date in dd.MM.yyyy form.
   */
  public static Map<String, String> createTemplate(String docType, IJeevesDao dao, RequestParam param)
          throws SinkerException {
    Map<String, String> template = new HashMap<>();
    template.put("N", getNumber(docType, dao, param));
    template.put("D", formatSdf(new Date()));
    template.put("T", docType);
    return template;
  }

  /**
   * Returns null for doc/client_letter and doc/refuse_accept, "" when the type lacks a NUMBER or
   * DATE meta field, and otherwise a decimal number string; a CountersException becomes a
   * SinkerException with code 4.
   */
  private static String getNumber(String docType, IJeevesDao dao, RequestParam param) throws SinkerException {
    try {
      if("doc/client_letter".equals(docType) || "doc/refuse_accept".equals(docType)) {
        return null;
      }

      ContentMeta contentMeta = ContentConverter.getDocDef(docType);
      MetaSectionField dateMetaField = contentMeta.getMetaSectionField("DATE");
      MetaSectionField numMetaField = contentMeta.getMetaSectionField("NUMBER");
      if (numMetaField == null || dateMetaField == null) {
        return "";
      }
      int dateFieldIdx = contentMeta.getField(dateMetaField.getFieldName()).getId();
      ContentField contentField = contentMeta.getField(numMetaField.getFieldName());
      // The block is skipped, falling through to return null, only for doc/currency_accreditiv
      // whose number field formatter is not "number"; every other type enters it.
      if (!("doc/currency_accreditiv".equals(docType) && !"number".equals(contentField.getFormater()))) {
        int numDocIdx = contentField.getId();
        Date today = DateUtils.getTodayDate();
        // Defaults to "year"; getUniqNumDocPeriod accepts day, month, year or none and throws for
        // any other value before any document is read.
        String uniqNumDocPeriod =
                SystemProperties.load("documents.uniq_num_doc_period", "year");
        // Период ограниченности уникальности номера.
        // (если uniqNumDocPeriod == none, то ограниченности уникальности нет)
        DatePeriod uniqNumDocDatePeriod = getUniqNumDocPeriod(uniqNumDocPeriod, today);

        Properties fieldsToCheck = new Properties();

        // substring(4) strips the "doc/" prefix, so doc/payment reads
        // documents.payment.num_doc.acc_dependent.
        String uniqFieldsKey =
                "documents." + docType.substring(4) + ".num_doc.acc_dependent";
        // fieldsToCheck ends up mapping column index to request value, e.g. {"5" -> acc value}
        // when only acc was sent; left empty, every document of the type matches.
        if ("true".equals(dao.getClientProperty(uniqFieldsKey))
                && param != null && fieldNames.containsKey(docType)) {
          // Only "doc/payment" is in fieldNames; other types are not matched on account fields.
          Properties properties = fieldNames.get(docType);
          Enumeration<Object> e = properties.keys();
          while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (param.getProperty(key) != null) {
              fieldsToCheck.put(properties.getProperty(key), param.getProperty(key));
            }
          }
        }

        // The latest-date search always starts at the beginning of the current year, whatever the
        // uniqueness period is.
        Date startPeriod = DateUtils.truncateYear(today);
        // MaxDateDoc returns false for every row, so this call runs for its side effect of
        // recording the newest date strictly after startPeriod.
        MaxDateDoc maxDateDoc = new MaxDateDoc(startPeriod, fieldsToCheck, dateFieldIdx);
        dao.listPersistentDocumentByContentMatcher(docType, getStates(docType), maxDateDoc);
        Date lastDate = maxDateDoc.getMaxDateDoc();
        // No matching document is dated after the start of the year, so numbering restarts at 1.
        if (lastDate == null) {
          return "1";
        }
        // Second pass: the highest number among documents dated on that latest day, from its start
        // to its end.
        DatePeriod datePeriod = new DatePeriod(DateUtils.getStartOfDay(lastDate), DateUtils
            .getEndOfDay(lastDate));
        IMaxDocNumberMatcher maxRecentNum = new MaxRecentNum(datePeriod, fieldsToCheck, numDocIdx);
        dao.listPersistentDocumentByContentMatcher(docType, getStates(docType), maxRecentNum);
        long maxDocNum = maxRecentNum.getMaxDocNumber();

        String formatRule = contentField.getFormatRule();
        // Only the text after the first semicolon of the format rule is parsed; a rule without a
        // semicolon is parsed whole, since indexOf returns -1 and -1 + 1 is 0.
        int format = Integer.parseInt(formatRule.substring(formatRule.indexOf(";") + 1));

        Long newNum = EnumeratedDocumentCreatorUtils.getDocumentNumber(maxDocNum, docType, format);

        // With no uniqueness period the candidate is returned without any duplicate check.
        if ("none".equals(uniqNumDocPeriod)) {
          return String.valueOf(newNum);
        }

        boolean isMaxUnique;

        // The probe carries the candidate number plus the account columns, so uniqueness is judged
        // per account when fieldsToCheck is filled.
        TypedContent content = new TypedContent(docType);
        content.put("NUM_DOC", String.valueOf(newNum));

        if (!fieldsToCheck.isEmpty()) {
          Enumeration<Object> e = fieldsToCheck.keys();
          while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            content.put(key, fieldsToCheck.getProperty(key));
          }
        }

        // The candidate must be above the day's maximum and absent from stored documents in the
        // uniqueness period; the && skips the DAO lookup when the first test fails.
        isMaxUnique = maxDocNum < newNum && EnumeratedDocumentCreatorUtils.isDocUnique(dao, content,
            uniqNumDocDatePeriod.getBeginDate(), uniqNumDocDatePeriod.getEndDate(), null);

        if (isMaxUnique) {
          return String.valueOf(newNum);
        }

          // Recomputes the candidate from the highest number over the whole uniqueness period
          // instead of the latest day.
          IMaxDocNumberMatcher maxRecNumPerPeriod = new MaxRecentNum(uniqNumDocDatePeriod, fieldsToCheck, numDocIdx);
          dao.listPersistentDocumentByContentMatcher(docType, getStates(docType), maxRecNumPerPeriod);
          newNum = EnumeratedDocumentCreatorUtils.getDocumentNumber(maxRecNumPerPeriod.getMaxDocNumber(), docType, format);
          // When the candidate comes out below that period maximum, the lowest unused number in
          // the period is searched for instead.
          if (newNum < maxRecNumPerPeriod.getMaxDocNumber()) {

            // Accepts rows whose column 0 date lies in the uniqueness period, both ends inclusive,
            // the same test as DatePeriod.match.
            IMatcher isDateFit = (obj) -> {
              Object[] data = (Object[]) obj;
              Date createdDate = (Date) data[__DATE_DOC_IDX];
              if (createdDate != null && !createdDate.before(uniqNumDocDatePeriod.beginDate)
                      && !createdDate.after(uniqNumDocDatePeriod.endDate)) {
                return true;
              }
              return false;
            };

            // uniqNumDocDatePeriod cannot be null here, since the "none" case already returned, so
            // isDateFit is always used.
            IMatcher numDocMatcher = uniqNumDocDatePeriod != null ? isDateFit : null;
            List contentList =
              dao.listPersistentDocumentByContentMatcher(docType, getStates(docType), numDocMatcher);
            // TreeSet sorts the numbers ascending and drops duplicates.
            TreeSet<Long> treeSet = new TreeSet<>();
            for (Object docHolder : contentList) {
              PersistentDocument doc = (PersistentDocument) docHolder;
              treeSet.add((Long) doc.getTypedValue("NUM_DOC"));
            }
            Iterator<Long> iterator = treeSet.iterator();
            long prev = 0;
            boolean hasMissingNum = false;
            while(iterator.hasNext()) {
              Long next = iterator.next();
              // The first gap wins: {2, 3} gives 1 because the first number is above 1; {1, 2, 4}
              // gives 3 when 4 != 2 + 1; {1, 2, 3} gives 4, and an empty set gives 1.
              if((next > 1 && prev == 0)
                  || (prev != 0 && next != prev + 1)) {
                prev = prev + 1;
                hasMissingNum = true;
                break;
              }
              prev = next;
            }
            // With no gap, the number after the last one is returned.
            return String.valueOf(hasMissingNum ? prev : prev + 1);
          }

        // Reached when the candidate is at least the period maximum; it is returned as computed.
        return String.valueOf(newNum);
      }
    } catch (CountersException e) {
      Handler.writeLog("DocumentCreator: " + Messages.get("CanNotCreateDocument"), e);
      throw new SinkerException(4, Messages.get("CanNotCreateDocument"), e);
    }
    // Reached only for doc/currency_accreditiv with a formatter other than "number".
    return null;
  }

  /**
   * Copies N and D under the field names that the type's "number" and "date" meta section fields
   * point to, when isFieldName is true and the value is non-empty; the N, D and T keys stay and
   * the same map is returned.
   */
  private Map correctTemplate(Map<String, String> template, String docType) {

    String date = template.get("D");
    String number = template.get("N");

    ContentMeta contentMeta = ContentConverter.getDocDef(docType);
    MetaSectionField numMetaField = contentMeta.getMetaSectionField("number");
    if (!StringUtils.isEmpty(number) && numMetaField.isFieldName()) {
      template.put(numMetaField.getFieldName(), number);
    }

    MetaSectionField dateMetaField = contentMeta.getMetaSectionField("date");
    if (!StringUtils.isEmpty(date) && dateMetaField.isFieldName()) {
      template.put(dateMetaField.getFieldName(), date);
    }

    return template;
  }

  /**
   * An empty string counts as all digits, so parseNumDoc checks the length first.
   * Non-ASCII digits also pass this check.
   */
  private static boolean isDigit(String s) {
    int n = s.length();
    for (int i = 0; i < n; i++) {
      if (!Character.isDigit(s.charAt(i)))
        return false;
    }
    return true;
  }

  private final static int __DATE_DOC_IDX = 0;

  /**
   * Numbers convert directly, non-empty digit strings are parsed, and anything else gives -1,
   * which never raises a maximum that starts at 0; a digit string too long for a long makes
   * Long.parseLong throw NumberFormatException.
   */
  private static long parseNumDoc(Object numDoc) {
    if (numDoc instanceof Number)
      return ((Number) numDoc).longValue();
    else if (numDoc instanceof String && ((String) numDoc).length() > 0 && isDigit((String) numDoc))
      return Long.parseLong((String) numDoc);
    return -1;
  }

  /**
   * Records the highest document number among rows whose date falls in period and whose account
   * columns match; match always returns false, so the result is read through getMaxDocNumber after
   * the DAO scan, and each scan needs a new instance.
   */
  static class MaxRecentNum implements IMaxDocNumberMatcher {

    private long lastNumber = 0;
    private final DatePeriod period;
    private final Properties fieldsToCheck;
    private final int fieldIndex;

    public MaxRecentNum(DatePeriod period, Properties fieldsToCheck, int fieldIndex) {
      this.period = period;
      this.fieldsToCheck = fieldsToCheck;
      this.fieldIndex = fieldIndex;
    }

    @Override
    public boolean match(Object numDoc) {
      Object[] data = (Object[]) numDoc;

      // The date is always read from column 0, while MaxDateDoc reads its own dateFieldIdx.
      Date createdDate = (Date) data[__DATE_DOC_IDX];
      // A null period accepts any non-null date.
      if (createdDate == null || (period != null
              && (!period.match(createdDate)))) {
        return false;
      }
      if (isFieldsToCheckDiffer(fieldsToCheck, data)) {
        return false;
      }
      // A row too short to hold the number column counts as 0.
      long curNum = fieldIndex >= data.length ? 0 : parseNumDoc(data[fieldIndex]);
      if (lastNumber < curNum) {
        lastNumber = curNum;
      }
      return false;
    }

    @Override
    public long getMaxDocNumber() {
      return lastNumber;
    }

    /**
     * Renders the period as condition text with both dates in dd.MM.yyyy form, or "" when period
     * is null.
     */
    @Override
    public String toString() {
      final String template = "date_doc BETWEEN {0} AND {1}";
      if (period != null) {
        return MessageFormat.format(template, formatSdf(period.beginDate), formatSdf(period.endDate));
      }
      return "";
    }

  }

  /**
   * Records the latest date in column dateFieldIdx strictly after beginDate among rows whose
   * account columns match; like MaxRecentNum it always returns false and holds state for one scan.
   */
  static class MaxDateDoc implements IMaxDateDocMatcher {

    private final Date beginDate;
    private final Properties fieldsToCheck;
    private final int dateFieldIdx;
    private Date maxDate;

    MaxDateDoc(Date beginDate, Properties fieldsToCheck, int fildIdx) {
      this.beginDate = beginDate;
      this.fieldsToCheck = fieldsToCheck;
      this.dateFieldIdx = fildIdx;
    }

    @Override
    public Date getMaxDateDoc() {
      return maxDate;
    }

    @Override
    public boolean match(Object dateDoc) {
      Object[] data = (Object[]) dateDoc;
      Date createdDate = dateFieldIdx >= data.length ? null : (Date) data[dateFieldIdx];
      // !before means createdDate is at or before beginDate, so a document stamped exactly at the
      // start of the year is ignored.
      if (createdDate == null || (beginDate != null &&
              (!beginDate.before(createdDate)))) {
        return false;
      } else if (isFieldsToCheckDiffer(fieldsToCheck, data)) {
        return false;
      }
      if (maxDate == null || maxDate.before(createdDate)) {
        maxDate = createdDate;
      }
      return false;
    }

    @Override
    public String toString() {
      final String template = "date_doc >= {0}";
      if (beginDate != null) {
        // Formats through DateUtils.formatDate rather than the shared dd.MM.yyyy formatter.
        return MessageFormat.format(template, DateUtils.formatDate(beginDate));
      }
      return "";
    }
  }

  /**
   * Returns true as soon as one column in fieldsToCheck holds a value not equal to the request
   * string; since equals compares a String with the row object, a non-String column value never
   * matches, and an empty table filters nothing.
   */
  private static boolean isFieldsToCheckDiffer(Properties fieldsToCheck, Object[] data) {
    if(fieldsToCheck.isEmpty()) {
      return false;
    }
    Enumeration<Object> e = fieldsToCheck.keys();
    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      if (!fieldsToCheck.getProperty(key)
          .equals(data[Integer.parseInt(key)])) {

        return true;
      }
    }
    return false;
  }

  /**
   * Интерфейс матчера поиска максимального номера документа.
   */
  interface IMaxDocNumberMatcher extends IMatcher {
    /**
     * Метод возвращает максимальный номер документа.
     *
     * @return максимальный номер документа.
     */
    long getMaxDocNumber();
  }

  /**
   * Класс - период дат.
   */
  static class DatePeriod {

    private final Date beginDate;
    private final Date endDate;

    DatePeriod(Date beginDate, Date endDate) {
      this.beginDate = beginDate;
      this.endDate = endDate;
    }

    /**
     * Both ends are inclusive; a null date never matches.
     */
    boolean match(Date date) {
      return date != null && !date.before(beginDate) && !date.after(endDate);
    }

    public Date getBeginDate() {
      return beginDate;
    }

    public Date getEndDate() {
      return endDate;
    }

  }

  /**
   * Метод возвращает период, в котором ограниченность уникальности номера.
   */
  private static DatePeriod getUniqNumDocPeriod(String uniqNumDocPeriod, Date today)
          throws SinkerException {
    // "day" spans today to today plus one day, "month" and "year" start at the truncated boundary
    // and span one unit, and "none" gives null, which getNumber treats as no uniqueness check.
    if ("day".equals(uniqNumDocPeriod)) {
      return new DatePeriod(today, DateUtils.addDays(today, 1));
    } else if ("month".equals(uniqNumDocPeriod)) {
      Date beginDate = DateUtils.truncateMonth(today);
      return new DatePeriod(beginDate, DateUtils.addMonths(beginDate, 1));
    } else if ("year".equals(uniqNumDocPeriod)) {
      Date beginDate = DateUtils.truncateYear(today);
      return new DatePeriod(beginDate, DateUtils.addYears(beginDate, 1));
    } else if ("none".equals(uniqNumDocPeriod)) {
      return null;
    } else {
      // Any other value is logged and aborts numbering with code 4.
      Handler.writeLog("Значение " + uniqNumDocPeriod + " системного свойства " +
              "documents.uniq_num_doc_period" + " не поддерживается");
      throw new SinkerException(4, Messages.get("CanNotCreateDocument"));
    }
  }

  /**
   * Only doc/bargain_confirmation gets the narrower status list for its DAO scans.
   */
  private static Integer[] getStates(String docType) {
    if ("doc/bargain_confirmation".equals(docType)) {
      return STATUSES_BARGAIN_CONFIRMATION;
    } else {
      return STATUSES_WITHOUT_DELETE_AFTER_REJECT;
    }
  }
}
