/*
 * Reads one account's signed daily balance records (AccountSaldo) through the DatabaseSession and
 * turns them into either a list of available dates or an exported extract written to a stream.
 * writeExtract needs exactly one signed record for the day. It copies that record's signature
 * fields into an ExportAccsSaldo, loads the day's operations through ExtractLoader, and passes
 * both to IBank2OpersWithEdsExporter. The session and account id are fixed at construction and
 * used by every query. Checked failures come back to callers as RuntimeException.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.BudgetOperationBundle;
import com.melrinia.sinker.ExtractLoader;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.service.Response;
import com.melrinia.ibank.export.machine.opers_with_eds.ExportAccsSaldo;
import com.melrinia.ibank.export.machine.opers_with_eds.IBank2OpersWithEdsExporter;
import com.melrinia.ibank.export.machine.opers_with_eds.OperationsWithEdsReport;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class AccountExtractReport {
    private DatabaseSession client;
    private long accountId;

    public AccountExtractReport(DatabaseSession client, long accountId) {
        this.client = client;
        this.accountId = accountId;
    }

    /**
     * Возвращает список доступных дней.
     */
    public List listDates(Date start, Date end) {
        try {
            // Only records with signature, signing time and key id all set are returned, so days
            // without a signed record are missing from the list.
            SortableObjectSet s = queryAccountSaldo(start, end);
            List rv = new ArrayList();
            // Dates keep the order of the query result; nothing here sorts them.
            for (int i = 0; i < s.size(); i++) {
                AccountSaldo saldo = (AccountSaldo) s.getObject(i);
                rv.add(saldo.date);
            }
            return rv;
        } catch (ChainedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Exports the signed extract for one day and returns the key ids the exporter reports, plus the
     * statement signer's key id when its certificate is stored.
     */
    public Set writeExtract(Date date, OutputStream out) {
        AccountSaldo saldo;
        try {
            // Throws RuntimeException when the day has no signed record or has more than one, so
            // nothing is written to out in either case.
            saldo = findSingleSaldo(date);
        } catch (ChainedException ex) {
            throw new RuntimeException(ex);
        }

        ExportAccsSaldo accsSaldo = new ExportAccsSaldo();
        accsSaldo.setClientName(saldo.zClientName);
        accsSaldo.setBankName(saldo.zBankName);
        accsSaldo.setBic(saldo.zBic);
        accsSaldo.setCurrencyRate(saldo.zCurrencyRate);
        accsSaldo.setSignTs(saldo.zSignTs);
        accsSaldo.setSign(saldo.zSign);
        accsSaldo.setKeyId(saldo.zKeyId);
        try {
            // The bundle parameters and operations feed the report that the exporter reads from.
            BudgetOperationBundle bob = buildReport(date);
            OperationsWithEdsReport c = new OperationsWithEdsReport(accsSaldo, bob.parameters, new OperationIterator(this, bob.operations.iterator()));
            IBank2OpersWithEdsExporter exporter = new IBank2OpersWithEdsExporter(c, out);
            Set rv = new HashSet();
            rv.addAll(exporter.export());
            // The key id is a BigDecimal. It is looked up by its string form but added as
            // toBigInteger(), which drops any fractional part.
            BigDecimal rest = accsSaldo.getKeyId();
            // The statement signer's key is added only when a certificate is stored for it.
            if (SignatureUtils.findSignature(rest.toString()) != null) {
                rv.add(rest.toBigInteger());
            }

            return rv;
        } catch (Exception ex) {
            // Any failure, including a ClassCastException from buildReport, is rethrown unchecked
            // with its message kept.
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    private SortableObjectSet queryAccountSaldo(Date sDate, Date eDate) throws ChainedException {
        // The account id is bound as parameter {0}, while both dates are formatted and inlined as
        // quoted strings. Both bounds are inclusive, so equal dates select a single day.
        String condition = "zSign!=NULL && zSignTs!=NULL && zKeyId!=NULL && accountId=={0}";
        condition += " && date>='" + DateUtils.getDateFormat().format(sDate) + "'";
        condition += " && date<='" + DateUtils.getDateFormat().format(eDate) + "'";
        ObjectQuery query = new ObjectQuery(AccountSaldo.class, condition, accountId);
        return client.query(query);
    }

    private AccountSaldo findSingleSaldo(Date date) throws ChainedException {
        SortableObjectSet s = queryAccountSaldo(date, date);
        switch (s.size()) {
            case 0:
                throw new RuntimeException("Отсутствует выписка с ЭП по счету id="+accountId+" за "+DateUtils.getDateFormat().format(date));
            case 1:
                return (AccountSaldo) s.getObject(0);
            default:
                throw new RuntimeException("Несколько выписок с ЭП по счету id="+accountId+" за "+DateUtils.getDateFormat().format(date));
        }
    }

    private BudgetOperationBundle buildReport(Date date) throws ServiceException {
        Properties p = new Properties();
        // The loader receives the same database session under "$client_db". With bDate equal to
        // eDate, the bundle covers only the requested day.
        p.put("$client_db", client);
        p.put("bDate", DateUtils.getDateFormat().format(date));
        p.put("eDate", DateUtils.getDateFormat().format(date));
        p.put("ACCOUNT_ID", String.valueOf(accountId));
        p.put("TYPE", "doc/extract");
        p.put("IS_OPERS_WITH_EDS", "true"); // с подписью
        ServiceRequest request = new ServiceRequest(null, null, p, null);
        ExtractLoader loader = new ExtractLoader();
        Response response = loader.handle(request);
        // The cast assumes the loader's data is a BudgetOperationBundle; anything else throws
        // ClassCastException, which writeExtract wraps.
        return (BudgetOperationBundle) response.getData();
    }
}
