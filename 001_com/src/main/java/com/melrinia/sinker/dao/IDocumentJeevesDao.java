package com.melrinia.sinker.dao;

import static com.melrinia.sinker.dao.DaoMethod.DELETE;
import static com.melrinia.sinker.dao.DaoMethod.SELECT;

import serial.CountersException;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.util.Messages;
import com.jeeves.IMatcher;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * DAO-интерфейс для работы с документами
 */
public interface IDocumentJeevesDao extends ICommonJeevesDao {

    @SuppressWarnings({"unchecked", "RedundantCast"})
    default PersistentDocument findDocument(String idOrExtId) throws SinkerException {
        PersistentDocument document;
        try{
            // Numeric input is treated as an internal id. Any exception, including a failed parse
            // or a load error, falls back to lookup by externalId, so a numeric externalId is
            // found only if no id lookup succeeds.
            document = load(new Long(idOrExtId));
        } catch (Exception e) {
            document = loadExistDocumentByExtId(idOrExtId);
        }
        return document;
    }

    default PersistentDocument loadDocumentById(long id) throws SinkerException {
        try {
            return load(id);
        } catch (CountersException e) {
            throw new SinkerException(4,
                    Messages.get("CanNotLoadDocument"), e);
        }
    }

    /**
     * Загрузить документ по значению из поля externalId
     *
     * @param externalId внешний id
     * @return найденный документ
     * @throws SinkerException документ не найден или ошибка обращения к хранилищу
     */
    @DaoMethod(type = SELECT, notFoundMessage = "Не удалось загрузить документ по внешнему идентификатору: {0}")
    PersistentDocument loadExistDocumentByExtId(
            @Filter("externalId") String externalId) throws SinkerException;

    /**
     * Возвратить список документов по типу и/или статусу и/или номеру документа
     *
     * @param type        тип документа
     * @param statuses    статусы документов
     * @param docNumber   номер документа
     */
    @DaoMethod(type = SELECT, orm = PersistentDocument.class)
    List<PersistentDocument> listPayment(
            @Filter("type") String type,
            @Filter("status") Integer[] statuses,
            @Filter("content.35") Long docNumber) throws CountersException;

    /**
     * Возвратить список документов по типу и/или статусу и/или номеру документа
     *
     * @param type        тип документа
     * @param statuses    статусы документов
     * @param rqDate      дата документа
     * @param rqNumber    номер документа
     * @param acctPayer   счет плательщика
     * @param acctBenef   счет получателя
     */
    @DaoMethod(type = SELECT, orm = PersistentDocument.class)
    List<PersistentDocument> listPayment(
            @Filter("type") String type,
            @Filter("status") Integer[] statuses,
            @Filter("content.0") Date rqDate,
            @Filter("content.1") Long rqNumber,
            @Filter("content.5") String acctPayer,
            @Filter("content.8") String acctBenef) throws CountersException;

    default List<PersistentDocument> listPaymentRequest(
            String type,
            Integer[] status,
            Date rqDate,
            Long rqNumber,
            String acctPayer,
            String acctBenef) throws CountersException {
        // Delegates with amount, recipient and payer-name filters set to null; the statuses array
        // goes last as the varargs parameter.
        return listPaymentRequest(type, rqDate, rqNumber,
                null, null, null, null,
                acctPayer, acctBenef, status);
    }

    default List<PersistentDocument> listPaymentRequest(
            String type,
            Integer status,
            Date rqDate,
            Long rqNumber,
            String acctPayer,
            BigDecimal amount,
            String rsName,
            String rsBic,
            String rsAccount,
            String name
    ) throws CountersException {
        return listPaymentRequest(type, rqDate, rqNumber,
                acctPayer, amount,
                rsName, rsBic, rsAccount, name, status);
    }

    /**
     * Возвратить список инкассовых распоряжений
     *
     * @param type      тип документа
     * @param rqDate    дата распоряжения
     * @param rqNumber  номер распоряжения
     * @param acctPayer счет плательщика
     * @param amount    сумма распоряжения
     * @param rsName    наименование получателя средств
     * @param rsBic     БИК банка получателя средств
     * @param rsAccount счет получаетеля сресдтв
     * @param name      наименование плательщика
     * @param statuses  статусы документов
     */
    @DaoMethod(type = SELECT, orm = PersistentDocument.class)
    List<PersistentDocument> listPaymentRequest(
            @Filter("type") String type,
            @Filter("content.0") Date rqDate,
            @Filter("content.1") Long rqNumber,
            @Filter("content.5") String acctPayer,
            @Filter("content.6") BigDecimal amount,
            @Filter("content.8") String rsName,
            @Filter("content.11") String rsBic,
            @Filter("content.12") String rsAccount,
            @Filter("content.14") String name,
            @Filter("status") Integer... statuses
    ) throws CountersException;

    /**
     * Builds a query whose {n} placeholders are bound positionally to the arguments of
     * listPersistentDocumentByQuery: 0 type, 1 matcher, 2 statuses, 3 account, 4 dateFrom, 5
     * dateTo. Clause order does not change that binding.
     */
    default List<PersistentDocument> listBudgetExpenseList(
            IMatcher matcher,
            Integer[] statuses,
            String account,
            Date dateFrom,
            Date dateTo,
            boolean filterAccounts,
            List<Map<String, String>> accounts) throws CountersException {
        StringBuilder builder = new StringBuilder();
        builder.append("type=={0}");
        if (matcher != null) {
            builder.append(" && status match {1}");
        }
        if (statuses != null) {
            builder.append(" && status IN {2}");
        }
        if (account != null && !account.trim().isEmpty()) {
            // Account "-1" also matches documents that have no content.18 value.
            if ("-1".equals(account)) {
                builder.append(" && (content.18 == {3} || content.18 == null)");
            } else {
                builder.append(" && content.18 == {3}");
            }
        }
        if (dateFrom != null) {
            builder.append(" && content.0 >= {4}");
        }
        if (dateTo != null) {
            builder.append(" && content.0 <= {5}");
        }

        if (filterAccounts && accounts != null && !accounts.isEmpty()) {

            // A single row with account "0" means documents without content.4, not a literal
            // match.
            if ((accounts.size() == 1) && ("0".equals(accounts.get(0).get("account")))) {
                builder.append(" && content.4 == null");

            } else {
                builder.append(" && (");
                boolean firstCondition = true;
                for (Map<String, String> row : accounts) {
                    if (firstCondition) {
                        firstCondition = false;
                    } else {
                        builder.append(" || ");
                    }
                    // Account and bic values are inlined in quotes, not bound as parameters, so a
                    // quote in a value changes the query. Two rows give (content.4=="A1" &&
                    // content.3=="B1") || (content.4=="A2" && content.3=="B2").
                    builder.append("(content.4 ==\"");
                    builder.append(row.get("account"));
                    builder.append("\" && content.3 == \"");
                    builder.append(row.get("bic"));
                    builder.append("\")");
                }
                builder.append(")");
            }
        }
        // The fixed type "doc/budget_expense_list" fills placeholder {0}.
        return listPersistentDocumentByQuery
                (builder.toString(), "doc/budget_expense_list", matcher, statuses, account, dateFrom, dateTo);
    }

    default List<PersistentDocument> listPersistentDocument(String type, Integer status)
            throws CountersException {
        // A single status is wrapped in a one-element array; a null status becomes {null}, not a
        // null array.
        return listPersistentDocument(type, new Integer[]{status}, null, null);
    }

    default List<PersistentDocument> listPersistentDocument(
            String type, Integer[] status) throws CountersException {
        return listPersistentDocument(type, status, null, null);
    }

    @DaoMethod(type = SELECT, orm = PersistentDocument.class)
    List<PersistentDocument> listPersistentDocument(
            @Filter("type") String type,
            @Filter("status") Integer[] statuses,
            @Filter("content.0 >= {2}") Date fromDate,
            @Filter("content.0 <= {3}") Date toDate) throws CountersException;

    @DaoMethod(type = SELECT, orm = PersistentDocument.class)
    List<PersistentDocument> listPersistentDocument(
            @Filter("type") String type,
            @Filter("status != {1}") Integer status,
            @Filter("content.0 == {2}") Date date) throws CountersException;

    /**
     * Возвратить список документов определенного статуса
     *
     * @param status    статус документа
     * @param userId      исключить id пользователя
     * @return список  документов с указанным статусом
     * @throws CountersException ошибка доступа к БД.
     */
    @DaoMethod(type = SELECT, orm = PersistentDocument.class)
    List<PersistentDocument> listPersistentDocument(
            @Filter("status") Integer status,
            @Filter("zOwnerId != {1}") Long userId) throws CountersException;

    @DaoMethod(type = SELECT, orm = PersistentDocument.class)
    List<PersistentDocument> listPersistentDocumentByContentMatcher(
            @Filter("type") String type,
            @Filter("content match {1}") IMatcher matcher
    ) throws CountersException;

    @DaoMethod(type = SELECT, orm = PersistentDocument.class)
    List<PersistentDocument> listPersistentDocumentByContentMatcher(
            @Filter("type") String type,
            @Filter("status IN {1}") Integer[] statuses,
            @Filter("content match {2}") IMatcher matcher
    ) throws CountersException;

    /**
     * Возвратить список документов по типу и/или статусу
     * и/или части ЭД или полностью
     *
     * @param type         тип документа
     * @param statuses     статусы документов
     * @param fromDate     дата с
     * @param toDate       дата по
     * @param text         значение поля content.5
     * @param accountPayer значение поля content.8
     * @param matcher      {@link IMatcher} или {@code null}
     */
    @DaoMethod(type = SELECT, orm = PersistentDocument.class)
    List<PersistentDocument> listPersistentDocument(
            @Filter("type") String type,
            @Filter("status IN {1}") Integer[] statuses,
            @Filter("content.0 >= {2}") Date fromDate,
            @Filter("content.0 < {3}") Date toDate,
            @Filter("content.5 == {4}") String text,
            @Filter("content.8 == {5}") String accountPayer,
            @Filter("content match {6}") IMatcher matcher) throws CountersException;

    /**
     * Возвратить список документов
     *
     * @param query       запрос
     * @param hStatuses   требуемые статусы документов
     */
    @DaoMethod(type = SELECT, orm = PersistentDocument.class)
    List<PersistentDocument> listPersistentDocumentByQuery(
            @ClientQuery String query,
            @Filter(index = 0) Integer[] hStatuses) throws CountersException;

    /**
     * Возвратить список документов по запросу и дополнительным условиям
     *
     * @param query           запрос
     * @param hType           тип документа
     * @param hStatuses       статусы документов
     */
    @DaoMethod(type = SELECT, orm = PersistentDocument.class)
    List<PersistentDocument> listPersistentDocumentByQuery(
            @ClientQuery String query,
            @Filter(index = 0) String hType,
            @Filter(index = 1) Integer[] hStatuses) throws CountersException;

    /**
     * Возвратить список документов по запросу и дополнительным условиям
     *
     * @param query           запрос
     * @param hType           тип документа
     * @param hDateFrom       дата "от"
     * @param hDateTo         дата "до"
     * @param hStatus         требуемые статусы документа
     */
    @DaoMethod(type = SELECT, orm = PersistentDocument.class)
    List<PersistentDocument> listPersistentDocumentByQuery(
            @ClientQuery String query,
            @Filter(index = 0) String hType,
            @Filter(index = 1) Date hDateFrom,
            @Filter(index = 2) Date hDateTo,
            @Filter(index = 3) Integer[] hStatus) throws CountersException;

    /**
     * Возвратить список документов по запросу и дополнительным условиям
     *
     * @param query           запрос
     * @param hType           тип документа
     * @param hMatcher        {@link IMatcher}
     * @param hStatuses       статусы документов
     * @param hText           текст для поиска
     * @param hDateFrom       дата "от"
     * @param hDateTo         дата "до"
     */
    @DaoMethod(type = SELECT, orm = PersistentDocument.class)
    List<PersistentDocument> listPersistentDocumentByQuery(
            @ClientQuery String query,
            @Filter(index = 0) String hType,
            @Filter(index = 1) IMatcher hMatcher,
            @Filter(index = 2) Integer[] hStatuses,
            @Filter(index = 3) String hText,
            @Filter(index = 4) Date hDateFrom,
            @Filter(index = 5) Date hDateTo) throws CountersException;

    @DaoMethod(type = DELETE, orm = PersistentDocument.class)
    void deletePersistentDocument(
            @Filter("status") Integer status,
            @Filter("zOwnerId != {1}") Long userId) throws CountersException;
}
