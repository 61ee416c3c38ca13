package com.melrinia.sinker;

import com.melrinia.service.Response;
import com.melrinia.sinker.core.BankCrossRateInfo;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.ui.BankDirectory;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * GET_BANK_RATES: the bank branch's (BRANCH_ID) currency cross rates in force on DATE (today when
 * absent): those of the client's group (client attribute GROUP_ID) when they are as recent as the
 * rates for all clients, else the rates for all clients (group 0).
 */
public class BankCrossRatesLoader implements RequestHandler {

    public boolean usesClientDb() {
        return true;
    }

    public Response handle(ServiceRequest req) throws ServiceException {
        Properties params = req.parameters;
        DatabaseSession clientDb = (DatabaseSession) params.get("$client_db");
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        String branchId = params.getProperty("BRANCH_ID");
        String date = params.getProperty("DATE");
        try {
            Date rateDay = date == null ? new Date() : sdf.parse(date);
            String group = SinkerServer.readClientAttribute(clientDb, "GROUP_ID");
            Long clientCategoryId = group == null ? Long.valueOf(0L) : new Long(group);
            Long branch = new Long(branchId);

            SortableObjectSet branchRates = loadRates(clientDb, branch, Long.valueOf(0L));
            Date branchRateDate = lastRateDate(branchRates, rateDay);
            SortableObjectSet customerRates = null;
            Date customerRateDate = null;
            if (clientCategoryId.longValue() != 0L) {
                customerRates = loadRates(clientDb, branch, clientCategoryId);
                customerRateDate = lastRateDate(customerRates, rateDay);
            }
            if (branchRateDate == null && customerRateDate == null) {
                throw noRates(branchId);
            }
            boolean byCustomer = customerRateDate != null
                    && (branchRateDate == null || !customerRateDate.before(branchRateDate));
            SortableObjectSet rates = byCustomer ? customerRates : branchRates;
            Date rateDate = byCustomer ? customerRateDate : branchRateDate;

            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setDecimalSeparator('.');
            DecimalFormat rateFormat = new DecimalFormat("0.0000000000", dfs);
            DatabaseSession ibankDb = SinkerServer.getIbankDb();
            Vector rows = new Vector();
            for (int i = 0; i < rates.size(); i++) {
                BankCrossRateInfo bcr = (BankCrossRateInfo) rates.getObject(i);
                if (!bcr.rateDate.equals(rateDate)) {
                    continue;
                }
                KeyValueContent cr = new KeyValueContent("");
                cr.putField("BI", Long.toString(bcr.branchId));
                cr.putField("CCI", bcr.clientCategoryId == 0L ? "" : Long.toString(bcr.clientCategoryId));
                cr.putField("RD", sdf.format(bcr.rateDate));
                cr.putField("R", rateFormat.format(bcr.rate));
                cr.putField("CF", bcr.currencyFrom);
                cr.putField("CT", bcr.currencyTo);
                cr.putField("NF", Integer.toString(bcr.nominalFrom));
                cr.putField("NT", Integer.toString(bcr.nominalTo));
                cr.putField("C", currencyName(ibankDb, bcr.currencyFrom) + " / " + currencyName(ibankDb, bcr.currencyTo));
                cr.putField("N", bcr.nominalFrom + " / " + bcr.nominalTo);
                rows.addElement(cr);
            }
            if (rows.isEmpty()) {
                throw noRates(branchId);
            }
            BudgetOperationBundle response = new BudgetOperationBundle();
            response.operations = rows;
            response.parameters = new KeyValueContent("Cp1251");
            response.parameters.putField("CT", "doc/bank_cross_rates");
            response.parameters.putField("DATE", sdf.format(rateDate));
            return new Response(req.queryName, response, "object");
        } catch (ChainedException e) {
            throw new ServiceException(4, "Невозможно получить информацию о курсах валют банка", e);
        } catch (ParseException e) {
            throw new ServiceException(4, "Невозможно получить информацию о курсах валют банка", e);
        }
    }

    private static SortableObjectSet loadRates(DatabaseSession db, Long branchId, Long clientCategoryId)
            throws ChainedException {
        return db.query(new ObjectQuery(BankCrossRateInfo.class, "branchId=={0} && clientCategoryId=={1}")
                .setParameter(0, branchId).setParameter(1, clientCategoryId));
    }

    /** The latest rate date not after the given day, or null. */
    private static Date lastRateDate(SortableObjectSet rates, Date day) {
        Date last = null;
        for (int i = 0; i < rates.size(); i++) {
            Date d = ((BankCrossRateInfo) rates.getObject(i)).rateDate;
            if (!d.after(day) && (last == null || d.after(last))) {
                last = d;
            }
        }
        return last;
    }

    private static String currencyName(DatabaseSession ibankDb, String isoCode)
            throws ChainedException, ServiceException {
        SortableObjectSet set = ibankDb.query(new ObjectQuery(CurrencyInfo.class, "iso_code=={0}").setParameter(0, isoCode));
        if (set.size() == 0) {
            throw new ServiceException(4, "Невозможно получить информацию о курсах валют банка");
        }
        return ((CurrencyInfo) set.getObject(0)).name;
    }

    private static ServiceException noRates(String branchId) {
        return new ServiceException(4,
                MessageFormat.format("Для банка {0} отсутствуют курсы валют", BankDirectory.findBank(branchId).branchName));
    }
}
