/*
 * Creates or updates one record in a client reference book and answers with "ID=<oid>". saveTopic
 * selects the book from SID, turns the incoming field map into Content through RefInformator, and
 * then takes either an update path (load, check, rebuild) or an insert path. Every write goes
 * through updateTopic or insertTopic, and each of them also writes a ReplicationStatus row
 * ("update" or "add") next to the record. For recipients, beneficiaries and salary employees, a
 * record whose wait-commit flag is set is refused. For the default bank, account and mailbox
 * books, an insert without an oid becomes an update when a record with the same field 1 already
 * exists. Recipient INNs are validated against client properties before anything is written.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.WaitCommitException;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.core.BenInfo;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.core.DefAccountInfo;
import com.melrinia.sinker.core.DefBankInfo;
import com.melrinia.sinker.core.DefMailboxInfo;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.SalaryEmployeesInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.List;
import java.util.Map;

/**
 * Параметры:
 *      SID - тип изменяемой записи, ключ раздела справочника
 *      IDD - код изменяемой записи (oid записи в виде строки)
 * Данные:
 *      MAP поля изменяемой записи.
 *
 * В ответ: ID=idd
 */
public class ReferenceItemSaver implements RequestHandler
{

    /**
     * Returns false, because this handler writes to the client database.
     */
    public boolean isReadOnly()
    {
        return false;
    }

    public Response invoke(Request request)
            throws SinkerException
    {
        RequestParam param = request.param;
        // invoke always works on the client DAO, whatever the SID.
        IJeevesDao dao = (IJeevesDao) param.get("$client_dao");
        String sid = param.getProperty("SID");

        if (sid == null) {
            throw new SinkerException(4, Messages.get("ParamNotFound", "SID"));
        }
        // invoke passes false for updateCreatorInfo, while the public saveTopic passes true. The
        // flag is only forwarded to RefInformator.createContent.
        String idd = saveTopic(
                dao,
                sid,
                param.getProperty("IDD"),
                (Map<String, String>) request.data,
                false
        );
        // The answer carries the oid of the saved record: the given IDD on update, or the new or
        // matched oid on insert.
        return new Response(request.uid, "ID=" + idd, "object");
    }


    /**
     * Сохранение новой записи или обновление существующей в справочнике.
     * @param dao
     * @param sid     - ключ раздела справочника
     * @param idd     - oid записи справочника
     * @param data    - поля справочника.
     * @return        - oid записи в виде строки
     * @throws SinkerException
     */
    public String saveTopic(
            IJeevesDao dao,
            String sid,
            String idd,
            Map<String, String> data
    )
            throws SinkerException
    {
        // Entry point for Java callers: the same save logic as invoke, with updateCreatorInfo set
        // to true.
        return saveTopic(dao, sid, idd, data, true);
    }


    private String saveTopic(
            IJeevesDao dao,
            String sid,
            String idd,
            Map<String, String> data,
            boolean updateCreatorInfo
    )
            throws SinkerException {
        // The field map is turned into positional Content for this SID. The branches below read
        // fields by index, for example "0" (INN) and "5" (budget flag) for recipients.
        Content content = RefInformator.REF_INFORMATOR.createContent(sid, data, updateCreatorInfo);
        String ret = idd;

        if ("recipients".equals(sid)) {
            // The INN is validated before the update or insert. Field "5" equal to "1" marks a
            // budget recipient, which brings in the stricter 10-digit rule.
            checkRecipientInn(dao, content.get("0"), "1".equals(content.get("5")));

            // A non-empty IDD means update, and it must then be a numeric oid. An empty or null
            // IDD means insert, and ret becomes the new oid.
            if (StringUtils.isNotEmpty(idd))
            {
                updateRcptTopic(dao, new Long(idd), content);
            }
            else
                ret = insertRcptTopic(dao, content);
        } else if ("beneficiaries".equals(sid)) {
            // Same choice as for recipients, without the INN check.
            if (StringUtils.isNotEmpty(idd))
                updateBenTopic(dao, new Long(idd), content);
            else
                ret = insertBenTopic(dao, content);
        } else if ("default_banks".equals(sid)) {
            // переделываем дефолтный банк отправителя, сначала получив oid
            // исходного default банка
            Long def_bank_id = lookForTopicByContent(dao, DefBankInfo.class, 1, content.get("1"));
            // Without an IDD, the oid of an existing record with the same field 1 is reused, so a
            // second default is not created. For example, IDD "" and an existing record oid 57
            // with the same field 1 give ret "57", and record 57 is updated. A supplied IDD always
            // wins over the match.
            if (StringUtils.isEmpty(idd) && def_bank_id != null)
                ret = def_bank_id.toString();
            // Insert happens only when neither an IDD nor a matching record was found.
            if (StringUtils.isNotEmpty(ret))
                updateDefBankTopic(dao, new Long(ret), content);
            else
                ret = insertDefBankTopic(dao, content);

        } else if ("default_accounts".equals(sid)) {
            // переделываем дефолтный счет отправителя, сначала получив oid
            // исходного default счета
            Long def_acc_id = lookForTopicByContent(dao, DefAccountInfo.class, 1, content.get("1"));
            // Same reuse rule as default banks, matched on field 1 of DefAccountInfo.
            if (StringUtils.isEmpty(idd) && def_acc_id != null)
                ret = def_acc_id.toString();
            if (StringUtils.isNotEmpty(ret)) {
                updateDefAccountTopic(dao, new Long(ret), content);
            } else {
                ret = insertDefAccountTopic(dao, content);
            }
        } else if ("default_mailboxes".equals(sid)) {
            // переделываем дефолтный ящик почты, сначала получив oid
            // исходного default ящика почты
            Long def_mb_id = lookForTopicByContent(dao, DefMailboxInfo.class, 1, content.get("1"));
            // Same reuse rule, matched on field 1 of DefMailboxInfo.
            if (StringUtils.isEmpty(idd) && def_mb_id != null)
                ret = def_mb_id.toString();
            if (StringUtils.isNotEmpty(ret)) {
                updateDefMailboxTopic(dao, new Long(ret), content);
            } else {
                ret = insertDefMailboxTopic(dao, content);
            }
        } else if ("salary_employees".equals(sid)) {
            // Salary employees can only be updated: IDD must be a numeric oid, and no insert path
            // exists for this SID.
            updateSalaryEmployeeTopic(dao, new Long(idd), content);
        } else {
            throw new SinkerException(4, Messages.get("UnknownRefernceType", sid));
        }
        return ret;
    }

    /**
     * Загрузка данных получателя, проверка, что он не реплицируется
     * @param dao
     * @param rcpt_id
     * @param content
     * @throws SinkerException
     */
    private void updateRcptTopic(IJeevesDao dao, Long rcpt_id, Content content)
            throws SinkerException
    {
        try {
        // The record is loaded by oid alone, so its type is checked next before it is treated as a
        // recipient.
        Object loaded = dao.load(rcpt_id.longValue());
        if (!(loaded instanceof RcptInfo))
        {
            throw new SinkerException(4, Messages.get("CanNotSaveRcptInfo"));
        }
        ContentRef record = (ContentRef) loaded;
        // A record waiting for a commit is not changed. The WaitCommitException thrown here is
        // caught below and becomes a SinkerException with the CanNotWorkReplDocument text.
        if (record.isWaitCommit())
        {
            throw new WaitCommitException();
        }
        updateTopic(rcpt_id, content, record, dao);
        } catch (CountersException e) {
            Handler.writeLog("ReferenceItemSaver update rcpt", e);
            throw new SinkerException(4, Messages.get("CanNotSaveRcptInfo"), e);
        } catch (WaitCommitException e)
        {
            Handler.writeLog("ReferenceItemRemover:" +
                             Messages.get("CanNotSaveRcptInfo"), e);

            throw new SinkerException(
                    4,
                    Messages.get("CanNotSaveRcptInfo") + " " +
                    Messages.get("CanNotWorkReplDocument")
            );
        }
    }

    /**
     * Создание новой записи получателя.
     * @param dao
     * @param content - получатель
     * @return           - oid записи в виде строки
     * @throws SinkerException
     */
    private String insertRcptTopic(IJeevesDao dao, Content content)
            throws SinkerException
    {
        try {
            // The new RcptInfo is built from the Content. insertTopic then stores it and records
            // an "add" replication status, returning its oid.
            RcptInfo rcpt = (RcptInfo) RefInformator.REF_INFORMATOR.createRef(RcptInfo.class, false, content);
            return insertTopic(rcpt, dao).toString();
        } catch (CountersException e) {
            Handler.writeLog("ReferenceItemSaver insert rcpt", e);
            throw new SinkerException(4, Messages.get("CanNotSaveRcptInfo"), e);
        }
    }

    private void updateBenTopic(IJeevesDao dao, Long ben_id, Content content)
            throws SinkerException
    {
        try {
        // Cast without a type check, unlike recipients; after it, the wait-commit rule is the same
        // as for recipients.
        BenInfo record = (BenInfo) dao.load(ben_id.longValue());
        if (record.isWaitCommit())
        {
            throw new WaitCommitException();
        }
        updateTopic(ben_id, content, record, dao);

        } catch (CountersException e) {
            Handler.writeLog("ReferenceItemSaver update ben", e);
            throw new SinkerException(4, Messages.get("CanNotSaveBenInfo"), e);
        } catch (WaitCommitException e)
        {
            Handler.writeLog("ReferenceItemRemover:" +
                             Messages.get("CanNotSaveBenInfo"), e);

            throw new SinkerException(
                    4,
                    Messages.get("CanNotSaveBenInfo") + " " +
                    Messages.get("CanNotWorkReplDocument")
            );
        }
    }

    private String insertBenTopic(IJeevesDao dao, Content content)
            throws SinkerException {
        try {
            BenInfo ben = (BenInfo) RefInformator.REF_INFORMATOR.createRef(BenInfo.class, false, content);
            return insertTopic(ben, dao).toString();
        } catch (CountersException e) {
            Handler.writeLog("ReferenceItemSaver insert ben", e);
            throw new SinkerException(4, Messages.get("CanNotSaveBenInfo"), e);
        }
    }


    private void updateDefBankTopic(IJeevesDao dao, Long defbank_id, Content content)
            throws SinkerException {
        try {
            // The default bank is loaded so that updateTopic can copy its version, external id and
            // wait-commit flag.
            DefBankInfo defBank = (DefBankInfo) dao.load(defbank_id.longValue());
            updateTopic(defbank_id, content, defBank, dao);
        } catch (CountersException e) {
            Handler.writeLog("ReferenceItemSaver update bank", e);
            throw new SinkerException(4, Messages.get("CanNotSaveDefBankInfo"), e);
        }
    }

    private String insertDefBankTopic(IJeevesDao dao, Content content)
            throws SinkerException {
        try {
            DefBankInfo defBank = (DefBankInfo) RefInformator.REF_INFORMATOR.createRef(DefBankInfo.class, false, content);
            return insertTopic(defBank, dao).toString();
        } catch (CountersException e) {
            Handler.writeLog("ReferenceItemSaver insert bank", e);
            throw new SinkerException(4, Messages.get("CanNotSaveDefBankInfo"), e);
        }
    }

    private void updateDefMailboxTopic(IJeevesDao dao, Long defmb_id, Content content)
            throws SinkerException {
        try {
            DefMailboxInfo defMailbox = (DefMailboxInfo) dao.load(defmb_id.longValue());
            updateTopic(defmb_id, content, defMailbox, dao);
        } catch (CountersException e) {
            Handler.writeLog("ReferenceItemSaver update default mailbox", e);
            throw new SinkerException(4, Messages.get("CanNotSaveDefMailboxInfo"), e);
        }
    }

    private String insertDefMailboxTopic(IJeevesDao dao, Content content)
            throws SinkerException {
        try {
            DefMailboxInfo defMailbox = (DefMailboxInfo) RefInformator.REF_INFORMATOR.createRef(DefMailboxInfo.class, false, content);
            return insertTopic(defMailbox, dao).toString();
        } catch (CountersException e) {
            Handler.writeLog("ReferenceItemSaver insert default mailbox", e);
            throw new SinkerException(4, Messages.get("CanNotSaveDefMailboxInfo"), e);
        }
    }


    private void updateDefAccountTopic(IJeevesDao dao, Long defacc_id, Content content)
            throws SinkerException {
        try {
            DefAccountInfo defacc = (DefAccountInfo) dao.load(defacc_id.longValue());
            updateTopic(defacc_id, content, defacc, dao);
        } catch (CountersException e) {
            Handler.writeLog("ReferenceItemSaver update account", e);
            throw new SinkerException(4, Messages.get("CanNotSaveDefAccountInfo"), e);
        }
    }

    private void updateTopic(Long acc_id,
                             Content content,
                             ContentRef old_ref,
                             IJeevesDao dao) throws CountersException {
        // A fresh object of the same class as the stored record is built from the incoming
        // Content, so every field comes from the request except the ones copied below.
        ContentRef accNew = RefInformator.REF_INFORMATOR.createRef(old_ref.getClass(), false, content);
        // Version, external id and wait-commit flag are taken from the stored record, because the
        // incoming Content does not supply them.
        accNew.setVersion(old_ref.getVersion());
        accNew.setExternalId(old_ref.getExternalId());
        accNew.setWaitCommit(old_ref.isWaitCommit());
        // A ReplicationStatus with "update" is inserted only when the record has none yet; an
        // existing status row is left as it is.
        ReplicationStatus status = dao.loadReplicationStatus(acc_id);

        if (status == null)
            dao.insertOrm(
                new ReplicationStatus(
                        acc_id,
                        "update"
                )
            );
        // The oid is set last, so that updateOrm overwrites the existing row instead of creating a
        // new one.
        accNew.oid = acc_id;
        dao.updateOrm(accNew);
    }

    private String insertDefAccountTopic(IJeevesDao dao, Content content)
            throws SinkerException {
        try {
            DefAccountInfo dacc = (DefAccountInfo) RefInformator.REF_INFORMATOR.createRef(DefAccountInfo.class, false, content);
            return insertTopic(dacc, dao).toString();
        } catch (CountersException e) {
            Handler.writeLog("ReferenceItemSaver insert account", e);
            throw new SinkerException(4, Messages.get("CanNotSaveDefAccountInfo"), e);
        }
    }

    private Long insertTopic(ContentRef topic, IJeevesDao dao) throws CountersException {
        // insertOrm returns the generated oid, which is needed right away to attach the "add"
        // replication status to the new record.
        Long topic_id = dao.insertOrm(topic);
        dao.insertOrm(
            new ReplicationStatus(
                topic_id,
                "add"
            )
        );
        return topic_id;
    }

    private Long lookForTopicByContent(IJeevesDao dao,
                                       Class topicClass,
                                       int num_field,
                                       String field_value)
            throws SinkerException {
        try {
            // Loads every record of the class and scans them in memory, comparing the string value
            // of field num_field with field_value.
            List<ContentRef> topics = dao.list(topicClass);
            Long found = null;
            for (ContentRef tpc : topics) {
                // Two or more matches throw MultipleDefaultTopics. Null is returned only when
                // nothing matches, and callers read null as "no existing default".
                if (field_value.equals(tpc.getStringValue(num_field))) {
                    // найдено несколько записей с таким значением поля
                    if (found != null)
                        throw new SinkerException(4, Messages.get("MultipleDefaultTopics", field_value));
                    found = tpc.oid;
                }
            }
            return found;
        } catch (CountersException e) {
            Handler.writeLog("ReferenceItemSaver lookForTopicByContent(" +
                             topicClass + "," + num_field + "," +
                             field_value + ")", e);
            throw new SinkerException(4,
                                      Messages.get("CanNotLocateTopic", field_value),
                                      e);
        }
    }

    /**
     * Загрузка данных о сотруднике зарплатного проекта. Проверка, что он не реплицируется
     * @param dao
     * @param employeeId
     * @param content
     * @throws SinkerException
     */
    private void updateSalaryEmployeeTopic(IJeevesDao dao,
                                           Long employeeId,
                                           Content content)
            throws SinkerException {
        try
        {
            // The employee is loaded through its own DAO method instead of the generic load.
            SalaryEmployeesInfo employee = dao.loadEmployee(employeeId);
            if (employee.isWaitCommit())
            {
                throw new WaitCommitException();
            }

            // The employee oid is put into the Content under "id" before the record is rebuilt
            // from it.
            content.put("id", Long.toString(employeeId));

            // employee.oid is passed as the oid to update and to check for a replication status.
            updateTopic(employee.oid, content, employee, dao);
        } catch (CountersException e) {
            Handler.writeLog("ReferenceItemSaver update salary_employees", e);
            throw new SinkerException(4, Messages.get("CanNotSaveSalaryEmployeesInfo"), e);
        } catch (WaitCommitException e)
        {
            Handler.writeLog("ReferenceItemRemover:" + Messages.get("CanNotSaveSalaryEmployeesInfo"), e);

            throw new SinkerException(4
                    , Messages.get("CanNotSaveSalaryEmployeesInfo") + " " + Messages.get("CanNotWorkReplDocument")
            );
        }
    }

    /**
     * Проверка на валидность ИНН.
     * Для бюджетной записи при включенном бюджетном контроле ИНН должен
     * состоять из 10 знаков и не быть нулевым.
     *
     * @param dao  - доступ к БД
     * @param inn  - добавляемый ИНН
     * @param budgetRecord - признак бюджетной записи
     * @throws SinkerException
     */
    private void checkRecipientInn(IJeevesDao dao,
                                   String inn,
                                   boolean budgetRecord) throws SinkerException
    {
        // проверка включена?
        if (! getBooleanProperty(dao, "documents.check_inn.enable"))
        {
            // When the client property documents.check_inn.enable is not "true", no INN rule is
            // applied.
            return;
        }

        // проверка длины
        if ((inn != null) && (inn.length() != 0) && !isInnLengthValid(inn))
        {
            // A non-empty INN must have 5, 10 or 12 characters. An empty or null INN passes this
            // length check.
            throw new SinkerException(4, Messages.get("IncorrectInnLength"));
        }

        // The budget rule applies only when this property is "true" and the record is marked as
        // budget.
        boolean budgetControl = getBooleanProperty(dao, "documents.payment.enable_budget_control");

        // For a budget record under budget control, the INN must be exactly 10 characters and not
        // all zeros. "0000000000" and a 12-character INN are both rejected, and so is an empty
        // one.
        if (!(inn != null && inn.length() == 10 && !inn.matches("0+"))
                && budgetRecord && budgetControl)
        {
            throw new SinkerException(4, Messages.get("IncorrectInnLength"));

        }
    }

    /**
     * Вспомогательный метода для checkRecipientInn().
     * Проверяет корректность длины ИНН
     *
     */
    private boolean isInnLengthValid(String inn)
    {
        // Allowed INN lengths; this runs only for INNs that are not empty.
        int[] VALID_INN_LENGTH = new int[]{5, 10, 12}; //ИНН может быть 5-ти, 10-ти, 12-ти знычным
        for(int i = 0; i < VALID_INN_LENGTH.length; i++)
        {
            if (inn.length() == VALID_INN_LENGTH[i])
                return true;
        }

        return false;
    }

    /**
     * Получение свойства клиента. Свойство должно иметь тип Boolean,
     * хранящийся в виде строки.
     *
     */
    private boolean getBooleanProperty(IJeevesDao dao, String propertyName)
    {
        try
        {
            // Boolean.valueOf gives true only for "true", ignoring case. A missing property (null)
            // or any other text counts as false.
            return Boolean.valueOf(dao.getClientProperty(propertyName));
        }
        catch (CountersException e)
        {
            // A load failure is wrapped in an unchecked RuntimeException, so it escapes the
            // SinkerException handling of the callers.
            throw new RuntimeException("Ошибка при загрузке свойства " + propertyName, e);
        }
    }
}
