package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.IPrintSettings;
import com.melrinia.ibank.print.KeyInfo;
import com.melrinia.ibank.print.document.data.InfAttach;
import com.melrinia.ibank.print.document.data.InfBudgetCode;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfFieldPair;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfMMBankInvestment;
import com.melrinia.ibank.print.document.data.InfOrganization;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.ibank.print.document.data.InfTransitAccount;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Brings together every service the print preparers call, so one object is passed around.
 */
public interface IExportService extends IBankService, IExceptionService, ILogService, IRefsService, ISystemPropertiesService {

    Date getCurrentTime();

    /**
     *  Загрузить настройки печати
     */
    IPrintSettings loadPrintSettings();

    /**
     * Получить данные организации
     */
    InfOrganization getOrganization(long id);

    /**
     * Метод предназначен для получения данных о частичном исполнении документа
     */
    List<Map<String, String>> loadPartialPayInfo(Map<String, String> map) throws Exception;

    /**
     * Нужно ли заполнять данные о частичном исполнении документа
     */
    boolean needFillPartialPayInfo(InfExportDocument doc);

    Map<String, Object> getDocumentAcceptsInfo(InfExportDocument doc);

    boolean isPrintThirdSignNeeded(InfExportDocument doc);

    /**
     * Получить строку с информацией об электронной подписи
     */
    String getSignStatusDescription(InfExportDocument doc);

    /**
     * Получить все вложения по документу
     */
    List<InfAttach> loadAttachments(Long id);

    /**
     * Поиск инфо по конкретному вложению
     * @param aheadAttachId - id вложения
     */
    Map<String, Object> loadAttachment(InfExportDocument doc, long aheadAttachId);

    /**
     * Вернуть данные для печати по визам
     */
    Map<String, Object> getAcceptsInfo(InfExportDocument doc);

    /**
     * Получить список измерений по идентификатору AheadBudgetCodeTree.Id
     */
    List<InfBudgetCode> getBudgetCodesByRefId(long aheadBudgetCodeTreeId);

    /**
     * Получить org ref по номеру транзитного счета
     */
    InfTransitAccount findTransitAccount(String number, InfExportDocument doc);

    /**
     * Получить данные по получателю платежа
     */
    InfFieldPair loadRecipientInfo(InfExportDocument doc);

    /**
     * Получить данные по получателю платежа для отзыва
     */
    InfFieldPair loadRecipientInfoForRecall(InfExportDocument doc, Map<String, Object> record);

    /**
     * Overload without a country; the version with a country lets the answer depend on it.
     */
    boolean isBankEmployer();

    boolean isBankEmployer(int country);

    /**
     * Получить Фамилию Инициалы клиента(владельца) на основании его логина в документе
     */
    String getDocumentOwnerName(InfExportDocument document);

    /**
     * По настройкам определяется, нужно ли скрыть сумму к зачислению
     * @param aheadDocID id документа
     * @return true - скрыть данные, false есть доступ к данным для всех
     */
    boolean getHideSalaryAmount(Long aheadDocID);

    /**
     * Метод берет последнюю запись из истории с таким статусом
     */
    InfHistoryRecord getStateChangeRecordByStateCode(InfHistory history, InfStatus status);

    InfMMBankInvestment getMMBankInvestmentInfo(long docId, long arrangmodeId);
    
    Locale getPrintLocale();

    /**
    * Получение данных об электронной подписи на основе информации из хранилища
    * @param docId идентификатор документа
    * @param type тип подписи 
    */
    KeyInfo getKeyInfo(long docId, int type);
    
    /**
    * Получение данных клиента для подписи документов руководителем
    */
    String getBossFullName();
}
