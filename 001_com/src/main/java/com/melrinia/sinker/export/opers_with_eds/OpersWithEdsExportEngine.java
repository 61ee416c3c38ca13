/*
 * Reads the signed statements stored for one account and writes each one, together with that day's
 * operations, through IBank2OpersWithEdsExporter. getDatesForOpersWithEds lists the days that have
 * a signed statement. export then takes one such day and requires exactly one statement for it. It
 * copies the statement's client, bank, rate and signature fields into an ExportAccsSaldo, loads
 * the day's operations through ExtractLoader and feeds them through ReportIterator. The DAO and
 * account id are fixed at construction and shared by all calls. Checked exceptions are rethrown as
 * RuntimeException.
 */
package com.melrinia.sinker.export.opers_with_eds;

import serial.CountersException;

import com.melrinia.ibank.export.machine.opers_with_eds.ExportAccsSaldo;
import com.melrinia.ibank.export.machine.opers_with_eds.IBank2OpersWithEdsExporter;
import com.melrinia.ibank.export.machine.opers_with_eds.OperationsWithEdsReport;
import com.melrinia.pc_banking.engine.ExtractLoader;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.KeyCertificateUtils;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Функциональность формирования потока операций по счету и выписки с ЭП
 */
public class OpersWithEdsExportEngine {
    private IJeevesDao clientDao;
    private long accountId;


    public OpersWithEdsExportEngine(IJeevesDao clientDao, long accountId) {
        this.clientDao = clientDao;
        this.accountId = accountId;
    }

    /**
     * Получает список дат, за которые есть выписка с электронной подписью
     *
     * @param beginDate Дата начала периода
     * @param endDate   Дата окончания периода
     * @return List<Date> Список дат выписок с ЭП
     * @throws RuntimeException в случае ошибки получения выписок
     */
    public List<Date> getDatesForOpersWithEds(Date beginDate, Date endDate) {
        try {
            // Dates keep the order the DAO returns, one per statement. If a day has two
            // statements, that date appears twice and export then fails for it.
            AccountSaldo[] signedStatements = loadSignedStatements(beginDate, endDate);
            List<Date> dates = new ArrayList<>();
            for (AccountSaldo signedStatement : signedStatements) {
                dates.add(signedStatement.date);
            }
            return dates;
        } catch (CountersException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Формирует выписку с ЭП и возвращает ID ключей операционистов, участвовавших в подписании операций на дату, за которую сформирована выписка
     *
     * @param date дата выписки
     * @param os   поток для записи выписки
     * @return ID ключей операционистов
     */
    public Set<BigInteger> export(Date date, OutputStream os) {
        AccountSaldo signedStatement;
        try {
            // Throws when the day has zero or several signed statements.
            signedStatement = loadSignedStatement(date);
        } catch (CountersException ex) {
            throw new RuntimeException(ex);
        }

        ExportAccsSaldo accSaldoEntry = new ExportAccsSaldo();
        accSaldoEntry.setClientName(signedStatement.zClientName);
        accSaldoEntry.setBankName(signedStatement.zBankName);
        accSaldoEntry.setBic(signedStatement.zBic);
        accSaldoEntry.setCurrencyRate(signedStatement.zCurrencyRate);
        accSaldoEntry.setSignTs(signedStatement.zSignTs);
        accSaldoEntry.setSign(signedStatement.zSign);
        accSaldoEntry.setKeyId(signedStatement.zKeyId);

        try {
            ListResponse operations = getOperationsReport(date);
            // ReportIterator wraps the content iterator lazily, so type and amount fields are
            // added only as the exporter reads each operation.
            OperationsWithEdsReport report = new OperationsWithEdsReport(accSaldoEntry, operations.getHeader(), new ReportIterator(operations.getContent().iterator()));
            IBank2OpersWithEdsExporter exporter = new IBank2OpersWithEdsExporter(report, os);
            Set<BigInteger> keyIds = new HashSet<>();
            // Collects the key ids that the exporter returns for the operations it wrote.
            keyIds.addAll(exporter.export());
            BigDecimal accSaldoKeyId = accSaldoEntry.getKeyId();
            // The statement's own signing key is added only when a public certificate exists for
            // it. toBigInteger drops any fraction of the BigDecimal id. A null key id fails here
            // and is rethrown below.
            if (KeyCertificateUtils.getPublicOperatorKeyCertificate(accSaldoKeyId.toString()) != null)
                keyIds.add(accSaldoKeyId.toBigInteger());
            return keyIds;
        } catch (Exception ex) {
            // Keeps the original message and cause.
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }


    private AccountSaldo[] loadSignedStatements(Date beginDate, Date endDate) throws CountersException {
        // The account id is narrowed to int for this DAO call.
        return clientDao.listSignedAccountSaldo((int) accountId, beginDate, endDate, AccountSaldo.class);
    }

    private AccountSaldo loadSignedStatement(Date date) throws CountersException {
        // The same begin and end date limits the query to that one day.
        AccountSaldo[] signedStatements = loadSignedStatements(date, date);
        switch (signedStatements.length) {
            case 0:
                throw new RuntimeException("Отсутствует выписка с ЭП по счету id=" + accountId + " за " + DateUtils.formatDate(date));
            case 1:
                return signedStatements[0];
            default:
                throw new RuntimeException("Несколько выписок с ЭП по счету id=" + accountId + " за " + DateUtils.formatDate(date));
        }
    }

    private ListResponse<Content> getOperationsReport(Date date) throws SinkerException {
        Properties bodyParams = new Properties();
        // BDATE and EDATE are both set to the same day, so the extract covers a single day.
        bodyParams.put("BDATE", DateUtils.formatDate(date));
        bodyParams.put("EDATE", DateUtils.formatDate(date));
        bodyParams.put("ACCOUNT_ID", String.valueOf(accountId));
        bodyParams.put("TYPE", "doc/extract");
        // The flag is passed as the string "true".
        bodyParams.put("IS_OPERS_WITH_EDS", Boolean.TRUE.toString());
        // Properties extends Hashtable, so it can carry the DAO object alongside the string
        // parameters for ExtractLoader.
        bodyParams.put("$client_dao", clientDao);
        Request request = new Request(null, "CREATE_VIP", bodyParams, null);
        Response response = new ExtractLoader().invoke(request);
        // Unchecked cast: the response data is assumed to be a ListResponse of Content.
        return (ListResponse<Content>) response.getData();
    }

    /**
     * Итератор по операциям отчета, дополняющий каждую операцию полями типа операции
     * (1 - кредит, -1 - дебет) и суммы операции
     */
    class ReportIterator implements Iterator<Map<String, String>> {

        private Iterator operations;

        public ReportIterator(Iterator operations) {
            this.operations = operations;
        }

        @Override
        public boolean hasNext() {
            return operations.hasNext();
        }

        @Override
        public Map<String, String> next() {
            // Each element is cast to a string map and changed in place, so the added keys also
            // appear in the underlying report data.
            Map<String, String> data = (Map<String, String>) operations.next();

            String creditOpSum = data.get("C");
            String debetOpSum = data.get("D");

            // C takes precedence over D. C "100.00" gives type "1" and amount "100.00". Empty C
            // with D "50.00" gives "-1" and "50.00". When both are empty, the type is null.
            data.put("OPER_TYPE", StringUtils.isEmpty(creditOpSum)
                    ? (StringUtils.isEmpty(debetOpSum) ? null : "-1")
                    : "1");

            // The amount falls back to D whenever C is empty, even when D is empty too.
            data.put("OPER_AMOUNT", StringUtils.isEmpty(creditOpSum) ? debetOpSum : creditOpSum);

            return data;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Итератор не поддерживает удаление");
        }
    }


}
