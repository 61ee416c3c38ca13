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

import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Builds signed account extracts for one account and reads the dates that have them.
 */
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
            SortableObjectSet s = queryAccountSaldo(start, end);
            List rv = new ArrayList();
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
     * Exports the signed extract for one day and returns the set the exporter reports, plus the
     * integer part of the session amount when that amount parses.
     */
    public Set writeExtract(Date date, OutputStream out) {
        AccountSaldo saldo;
        try {
            // Fails unless exactly one signed record exists for the day.
            saldo = findSingleSaldo(date);
        } catch (ChainedException ex) {
            throw new RuntimeException(ex);
        }

        SessionData sessionData = new SessionData();
        sessionData.setLogin(saldo.zClientName);
        sessionData.setPassword(saldo.zBankName);
        sessionData.setSessionId(saldo.zBic);
        sessionData.setClientIp(saldo.zCurrencyRate);
        sessionData.setSecondPassword(saldo.zSignTs);
        sessionData.setUserName(saldo.zSign);
        sessionData.setAmount(saldo.zKeyId);
        try {
            // The bundle parameters and operations feed the cursor that the exporter reads from.
            BudgetOperationBundle bob = buildReport(date);
            MapCursor c = new MapCursor(sessionData, bob.parameters, new OperationIterator(this, bob.operations.iterator()));
            StatementExporter3 exporter = new StatementExporter3(c, out);
            Set rv = new HashSet();
            rv.addAll(exporter.exportOperations());
            BigDecimal rest = sessionData.getAmount();
            // The amount is round-tripped through the parser; its integer part is added only when
            // parsing succeeds.
            BigDecimal test = AmountParser.parseOrNull(rest.toString());
            if (test != null) {
                rv.add(rest.toBigInteger());
            }

            return rv;
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    private SortableObjectSet queryAccountSaldo(Date sDate, Date eDate) throws ChainedException {
        // Only records with a signature, signature time and key id count; both date bounds are
        // inclusive.
        String condition = "zSign!=NULL && zSignTs!=NULL && zKeyId!=NULL && accountId=={0}";
        condition += " && date>='" + DateUtils.getDateFormat().format(sDate) + "'";
        condition += " && date<='" + DateUtils.getDateFormat().format(eDate) + "'";
        ObjectQuery query = new ObjectQuery(AccountSaldo.class, condition, accountId);
        SortableObjectSet set = client.query(query);
        return set;
    }

    /**
     * Querying with the same start and end date limits the match to that single day.
     */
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

    /**
     * Runs the extract loader for a one-day range; the same date fills both bDate and eDate.
     */
    private BudgetOperationBundle buildReport(Date date) throws ServiceException {
        Properties p = new Properties();
        p.put("$client_db", client);
        p.put("bDate", DateUtils.getDateFormat().format(date));
        p.put("eDate", DateUtils.getDateFormat().format(date));
        p.put("ACCOUNT_ID", String.valueOf(accountId));
        p.put("TYPE", "doc/extract");
        // Requests only operations that carry a signature.
        p.put("IS_OPERS_WITH_EDS", "true"); // с подписью
        ServiceRequest request = new ServiceRequest(null, null, p, null);
        ExtractLoader loader = new ExtractLoader();
        Response response = loader.handle(request);
        return (BudgetOperationBundle) response.getData();
    }
}
