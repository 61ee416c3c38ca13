package com.melrinia.sinker.export;

import serial.CountersException;

import com.melrinia.ibank.print.MelriniaExporter;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.core.BanksDetailsHistory;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.type.OrientationEnum;

import org.apache.commons.lang.StringUtils;

/**
 * Вспомогательные методы для экспорта
 */
public class ExportUtils {

    /**
     * Статусы документов, при которых можно проставлять штамп банка при печати
     */
    private static final List<Status> BANK_STAMP_ALLOWED_DOC_STATUSES = Arrays.asList(Status.DELIVERED_TO_CLIENT, Status.SUSPECT,
            Status.EXECUTED, Status.READY, Status.ON_EXECUTE, Status.ACCEPTED, Status.REJECTED, Status.IN_CATALOG,
            Status.STATUS_1001, Status.STATUS_1002, Status.DELETED_AFTER_REJECT);

    /**
     * Статусы документов, при которых можно проставлять штамп iBank Plus при печати
     */
    private static final List<Status> IBANK_STAMP_ALLOWED_DOC_STATUSES = Arrays.asList(Status.DELIVERED_TO_CLIENT, Status.SUSPECT,
            Status.EXECUTED, Status.READY, Status.ON_EXECUTE, Status.ACCEPTED, Status.REJECTED, Status.IN_CATALOG, Status.SCHEDULED,
            Status.SCHEDULED_CANCELED, Status.SCHEDULED_EXECUTED, Status.STATUS_1001, Status.STATUS_1002, Status.ARCHIVED,
            Status.DELETED_AFTER_REJECT);

    /**
     * Префикс названий временных файлов экспорта.
     */
    private static final String EXPORT_TMP_PREFIX = "export";

    /**
     * Статусы документов, при которых происходит сохранение формы документа в базу
     */
    private static final List<InfStatus> SAVE_ACTION_STATUSES = Collections.unmodifiableList(Arrays.asList(
        InfStatus.ST_NEW, InfStatus.ST_DRAFT,
        InfStatus.ST_ON_PREPARATION
    ));

    /**
     * Недопустимые в имени файла символы
     */
    private static final char[] ILLEGAL_FILENAME_CHARACTERS = new char[] { '\\', '/', ':', '*', '?', '"', '<', '>', '|' };

    /**
     * Символ-замена для недопустимых в имени файла
     */
    private static final char ILLEGAL_FILENAME_CHARACTER_REPLACEMENT = '-';


    /**
     * Замена недопустимых в имени файла символов на ILLEGAL_FILENAME_CHARACTER_REPLACEMENT
     * @param filename имя файла
     * @return имя файла с заменой недопустимых в имени файла символов
     */
    public static String replaceIllegalChars(String filename) {
        String newFileName = filename;
        for (char c : ILLEGAL_FILENAME_CHARACTERS) {
            newFileName = newFileName.replace(c, ILLEGAL_FILENAME_CHARACTER_REPLACEMENT);
        }
        return newFileName;
    }

    /**
     * Возвращает последнюю (по дате) запись, содержащую информацию о переходе на требуемый статус, в истории документа
     * @param history история документа
     * @param stateCode требуемый код статуса
     * @return последняя запись, содержащая информацию о переходе на требуемый статус или null
     */
    public static InfHistoryRecord getStateChangeRecordByStateCode(InfHistory history, InfStatus stateCode) {
        InfHistoryRecord lastStateChangeRecord = null;
        List<InfHistoryRecord> recordList = history.getRecordList();
        // Walks backward from the newest record and returns as soon as a block of records with the
        // wanted status ends, so the result is the earliest record of the latest consecutive
        // block. For codes [A, B, B, C, B, B] and B, it returns the record at index 4, not 5.
        for (int i = recordList.size() - 1; i >= 0; i--) { // идем с конца списка (так как записи уже отсортированы по возрастанию даты)
            InfHistoryRecord currRecord = recordList.get(i);
            // Statuses are compared by reference, so the history must hold the same enum constants
            // as the caller passes.
            if (currRecord.getStateCode() == stateCode) {
                lastStateChangeRecord = currRecord;
            } else if (lastStateChangeRecord != null) { // встретилась следующая запись, содержащая переход в другой статус
                return lastStateChangeRecord;
            }
        }
        return lastStateChangeRecord;
    }

    /**
     * Возвращает дату исполнения документа
     * @param infHistory история документа
     * @param document документ
     * @return дата исполнения документа
     */
    public static Date getExecutedDate(InfHistory infHistory, PersistentDocument document) {
        Date executedDate = (Date)document.getTypedValue("EXECUTE_DATE");
        // Only "doc/payment" documents use their own EXECUTE_DATE; other types, and payments
        // without that date, always go to the history.
        if ("doc/payment".equalsIgnoreCase(document.getType()) && executedDate != null) {
            return executedDate;
        }

        InfHistoryRecord lastStateChangeRecord = getStateChangeRecordByStateCode(infHistory, InfStatus.ST_EXECUTED);
        // A document with no ST_EXECUTED record in its history makes this method throw rather than
        // return null.
        if (lastStateChangeRecord == null) {
            throw new RuntimeException("Не удалось найти в истории запись о переводе документа с id" + document.getExternalID());
        }

        String actionDescription = lastStateChangeRecord.getDescription(); // последние 10 символов описания - дата в формате dd.MM.yyyy
        // Needs at least 10 characters for a dd.MM.yyyy suffix. For "Executed 05.03.2021",
        // substring gives "05.03.2021". A shorter or unparsable description falls back to the
        // action time.
        if (actionDescription != null && actionDescription.length() > 9) {
            String strValue = actionDescription.substring(actionDescription.length() - 10);
            try {
                // A new SimpleDateFormat is created on each call because the class is not
                // thread-safe. The default lenient parsing may accept odd suffixes such as
                // "32.01.2021" by rolling the date over.
                return new SimpleDateFormat("dd.MM.yyyy").parse(strValue);
            } catch (ParseException e) {
                // дата не распознана, берем время действия
            }
        }

        return lastStateChangeRecord.getActionTime();
    }

    /**
     * Возвращает дату проводки, проставленную в iBank Plus (дату прихода) для документа типа "Поручение на перевод"
     * @param historyItem история документа
     * @return дата проводки
     */
    public static Date getPaymentIBankSystemDate(InfHistory historyItem) {
        return getIBankSystemDate(historyItem, true);
    }

    /**
     * Возвращает дату проводки, проставленную в iBank Plus
     * @param historyItem история документа
     * @return дата проводки
     */
    public static Date getIBankSystemDate(InfHistory historyItem) {
        return getIBankSystemDate(historyItem, false);
    }

    /**
     * Возвращает дату проводки, проставленную в iBank Plus
     * @param historyItem история документа
     * @param doDateForReceiptStatusDependOnProperty true - статус для даты выбирается в зависимости от системного свойства
     *                                               documents.payment.print_form.receipt_date_status
     *                                               false - берется статус ST_READY
     * @return дата проводки или null
     */
    private static Date getIBankSystemDate(InfHistory historyItem, boolean doDateForReceiptStatusDependOnProperty) {
        // Fallback order: the main status (ST_READY, or ST_ACCEPTED through the property), then
        // ST_DELIVERED_TO_CLIENT, then ST_SUSPECT. The first one found wins, even if another has a
        // later time.
        InfHistoryRecord lastStateChangeRecord = getStateChangeRecordByStateCode(historyItem,
                doDateForReceiptStatusDependOnProperty  ? getReceiptStatus() : InfStatus.ST_READY);
        if (lastStateChangeRecord == null) { // если не нашли, берем "передан клиенту"
            lastStateChangeRecord = getStateChangeRecordByStateCode(historyItem, InfStatus.ST_DELIVERED_TO_CLIENT);
        }
        if (lastStateChangeRecord == null) { // если не нашли, берем статус ST_SUSPECT
            lastStateChangeRecord = getStateChangeRecordByStateCode(historyItem, InfStatus.ST_SUSPECT);
        }
        if (lastStateChangeRecord != null) {
            return lastStateChangeRecord.getActionTime();
        }
        return null;
    }

    /**
     * Возвращает дату последнего действия, при котором происходило сохранение формы документа в базу
     * @param historyItem история документа
     * @return дата последнего действия, при котором происходило сохранение формы документа в базу
     */
    public static Date getLastSaveDate(InfHistory historyItem) {
        List<InfHistoryRecord> recordList = historyItem.getRecordList();
        // Unlike getStateChangeRecordByStateCode, this returns the newest matching record itself,
        // not the start of its block.
        for (int i = recordList.size() - 1; i >= 0; i--) { // идем с конца списка (так как записи уже отсортированы по возрастанию даты)
            InfHistoryRecord currItem = recordList.get(i);
            if (SAVE_ACTION_STATUSES.contains(currItem.getStateCode())) {
                return currItem.getActionTime();
            }
        }
        return null;
    }

    /**
     * Возвращает историю изменения реквизитов банка, действующих в указанный момент времени
     */
    public static BanksDetailsHistory getBankHistoryItem(Long bankBIC, Date actionTime) {
        // Items come in ascending DATE_TILL order, so the first item whose DATE_TILL is strictly
        // after actionTime is the one in force. An actionTime equal to DATE_TILL already belongs
        // to the next item.
        List<BanksDetailsHistory> items = getSortedBankHistoryItems(bankBIC);

        if (items != null) {
            for (BanksDetailsHistory item : items) {
                Date dateTill = (Date) item.getValue("DATE_TILL");
                // A null DATE_TILL or a null actionTime throws NullPointerException here.
                if (dateTill.after(actionTime)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Возвращает историю изменения реквизитов банка, отсортированную по возрастанию даты действия
     */
    public static List<BanksDetailsHistory> getSortedBankHistoryItems(Long bankBIC) {
        try {
            IJeevesDao dao = (IJeevesDao) DaoFactory.createDao(IJeevesDao.class, Handler.getMainDatabase());
            List<BanksDetailsHistory> items = dao.listBanksDetailsHistory(bankBIC);
            // An empty list becomes null, so callers must check for null rather than for an empty
            // list.
            if (items.isEmpty()) {
                return null;
            }

            // Sorts the list returned by the DAO in place. The comparator has no null handling, so
            // every item must have DATE_TILL.
            Collections.sort(items, new Comparator<BanksDetailsHistory>() {
                public int compare(BanksDetailsHistory o1, BanksDetailsHistory o2) {
                    Date dt1 = (Date) o1.getValue("DATE_TILL");
                    Date dt2 = (Date) o2.getValue("DATE_TILL");
                    return dt1.compareTo(dt2);
                }
            });
            return items;
        } catch (CountersException ce) {
            throw new RuntimeException("Ошибка при получении истории изменений реквизитов банка: ", ce);
        }
    }

    /**
     * Вернет время перехода на первый из запрашиваемых статусов, найденный в истории
     */
    public static Date getIncomingDocumentBankDate(InfHistory historyItem, InfStatus... statuses) {
        InfHistoryRecord lastStateChangeRecord;
        // The order of the arguments sets the priority: the first status found in the history
        // wins, whatever its time. With no statuses given, the result is null.
        for (InfStatus curStatus : statuses) {
            lastStateChangeRecord = getStateChangeRecordByStateCode(historyItem, curStatus);
            if (lastStateChangeRecord != null) {
                return lastStateChangeRecord.getActionTime();
            }
        }
        return null;
    }

    /**
     * Возвращает статус, дату которого нужно поставить в квитанции по документу типа "Поручение на перевод"
     * @return статус, дату которого нужно поставить в квитанции по документу типа "Поручение на перевод"
     */
    private static InfStatus getReceiptStatus() {
        InfStatus receiptStatus = InfStatus.ST_READY;
        try { // ищем в БД системное свойство
            final SystemProperty systemProperty =
                    SystemProperties.load("documents.payment.print_form.receipt_date_status");
            // Only the value "ACCEPTED", in any case, switches to ST_ACCEPTED. A missing property
            // or any other value keeps ST_READY.
            if (systemProperty != null && "ACCEPTED".equalsIgnoreCase(systemProperty.value)) {
                receiptStatus = InfStatus.ST_ACCEPTED;
            }
        } catch (CountersException e) {
            // The cause is not passed on, so the original CountersException is lost from the stack
            // trace.
            throw new RuntimeException("Ошибка при загрузке системного свойства 'documents.payment.print_form.receipt_date_status'");
        }

        return receiptStatus;
    }

    /**
     * Возвращает true, если для документа в указанном статусе при печати можно проставлять штамп банка
     * @param docStatus статус документа
     * @return true, если для документа в указанном статусе при печати можно проставлять штамп банка
     */
    public static boolean isBankStampAllowed(Status docStatus) {
        return BANK_STAMP_ALLOWED_DOC_STATUSES.contains(docStatus);
    }

    /**
     * Возвращает true, если для документа в указанном статусе при печати можно проставлять штамп iBank Plus
     * @param docStatus статус документа
     * @return true, если для документа в указанном статусе при печати можно проставлять штамп iBank Plus
     */
    public static boolean isIBankStampAllowed(Status docStatus) {
        return IBANK_STAMP_ALLOWED_DOC_STATUSES.contains(docStatus);
    }

    /**
     * Reads the value through getClientProperty; any CountersException is rethrown as an unchecked
     * exception.
     */
    public static String getSystemProperty(IJeevesDao dao, String sysPropName) {
        try {
            return dao.getClientProperty(sysPropName);
        } catch (CountersException ce) {
            throw new RuntimeException("Ошибка при загрузке свойства " + sysPropName, ce);
        }
    }

    public static String getSystemProperty(IJeevesDao dao, String sysPropName, String defaultValue) {
        String propValue = getSystemProperty(dao, sysPropName);

        // Only null is replaced by the default; an empty string is returned as it is.
        if (propValue == null) {
            return defaultValue;
        } else {
            return propValue;
        }
    }

    /**
     * Only "true" or "false", in any case, are recognised. Null, empty or any other value gives
     * defaultValue.
     */
    public static boolean getBooleanSystemProperty(IJeevesDao dao, String sysPropName, boolean defaultValue) {
        String propValue = getSystemProperty(dao, sysPropName);
        boolean booleanPropValue;

        if ("true".equalsIgnoreCase(propValue)) {
            booleanPropValue = true;
        } else if ("false".equalsIgnoreCase(propValue)) {
            booleanPropValue = false;
        } else {
            booleanPropValue = defaultValue;
        }

        return booleanPropValue;
    }

    /**
     * Переводит данные из InputStream'a в массив байтов
     *
     * @param input InputStream
     * @return массив байтов
     * @throws IOException при чтении из InputStream'a
     */
    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int n;
        // Reads to the end of the stream in 16 KB chunks. The input stream is not closed here;
        // that stays with the caller.
        while ((n = input.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    public static String exportToGzipFile(ExporterType exporterType, JasperPrint print, String title) throws Exception {
        return exportToGzipFile(exporterType, Collections.singletonList(print), title);
    }

    /**
     * Returns only the file name, not the full path, so the caller must resolve it against the
     * AppStore temp directory.
     */
    public static String exportToGzipFile(ExporterType exporterType, List<JasperPrint> printList, String title) throws Exception {
        File tmpGzipFile = createTempGzipFile();
        // Closing the GZIPOutputStream in try-with-resources writes the gzip trailer. Flushing
        // alone would leave the file incomplete.
        try (
                OutputStream outputStream = new GZIPOutputStream(new FileOutputStream(tmpGzipFile))
        ) {
            getMelriniaExporter(exporterType, outputStream, title).setInput(printList).exportReport();
            outputStream.flush();
        }
        return tmpGzipFile.getName();
    }

    public static String writeToGzipFile(String text) throws IOException {
        File tmpGzipFile = createTempGzipFile();
        // The text is always written as UTF-8, whatever the platform default encoding.
        try (OutputStreamWriter ps = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(tmpGzipFile)), "UTF-8")) {
            ps.write(text);
            ps.flush();
        }
        return tmpGzipFile.getName();
    }

    public static File createTempExportFile() throws IOException {
        AppStore appStore = AppStore.currentAppStore();
        return appStore.getTempFile(EXPORT_TMP_PREFIX);
    }

    public static File createTempGzipFile() {
        AppStore appStore = AppStore.currentAppStore();
        return appStore.createTempGzipFile();
    }

    public static Charset getZipCharset() {
        try {
            // IBM866 is used for names inside zip files. If the JVM lacks it, UTF-8 is used and
            // correctZipName leaves names unchanged.
            return Charset.forName("IBM866");
        } catch (UnsupportedCharsetException e) {
            return StandardCharsets.UTF_8;
        }
    }

    public static boolean isLandscape(JasperPrint jasperPrint) {
        return jasperPrint != null && jasperPrint.getOrientationValue() == OrientationEnum.LANDSCAPE;
    }

    public static boolean isLandscape(List<JasperPrint> jasperPrintList) {
        // Only the first print's orientation counts; any later prints are ignored.
        return jasperPrintList != null && !jasperPrintList.isEmpty() && isLandscape(jasperPrintList.get(0));
    }

    /**
     * Исправляет имя zip-файла так, чтобы в нем не было символов, недопустимых в кодировке,
     * используемой в zip для хранения имен
     */
    public static String correctZipName(String baseFileName) {
        Charset cp = getZipCharset();

        if (baseFileName == null || StandardCharsets.UTF_8.equals(cp)) { // в UTF-8 у нас заменять нечего
            return baseFileName;
        }

        // Characters that cannot be encoded in the zip charset are replaced with '-', the same as
        // illegal file name characters.
        return Utils.replaceUnsupportedCharsFor8BitCharset(baseFileName, cp, ILLEGAL_FILENAME_CHARACTER_REPLACEMENT);
    }

    public static MelriniaExporter getMelriniaExporter(ExporterType exporterType, OutputStream outputStream, String title) {
        return new MelriniaExporter(exporterType).setOutput(outputStream).setTitle(title);
    }

    public static String getBankName(ClientInfoData clientInfo, String bic, IJeevesDao ibankDao) {
        try {
            RussianSWIFTInfo bankInfo = ibankDao.loadRussianSwiftInfo(bic);
            // The local directory is tried first. An external lookup is made only when no entry is
            // found, while a DAO error aborts at once.
            if (bankInfo != null) {
                return bankInfo.name;
            }
        } catch (CountersException e) {
            throw new RuntimeException("Ошибка при получении наименования банка", e);
        }

        Map<String, Object> bankFromExternal = clientInfo.getBank(bic, "BIC");
        // The short name is preferred; NAME_IBANK is used when it is null or empty. getBank is
        // assumed to return a non-null map.
        String bankName = (String)bankFromExternal.get("SHORT_NAME");

        return StringUtils.isNotEmpty(bankName) ? bankName : (String)bankFromExternal.get("NAME_IBANK");
    }
}
