/*
 * Builds a turnover statement for a client account. prepareData checks the BIC, account,
 * external-account flag and optional period dates from the request, then looks up the external or
 * regular account to fix the currency and bank name. getParameters and getQueryProperties read
 * those fields, so prepareData must run before them. Missing input, failed lookups and unexpected
 * match counts all end in a RuntimeException.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.document.DocumentData;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.BalanceLoader;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Отчет - ведомость оборотов по счету клиента
 */
public class OverturnBalanceReport extends AbstractJasperReport {
    private static final String BIC_KEY = "bic";
    private static final String ACCOUNT_KEY = "account";
    private static final String EXT_ACCOUNT_KEY = "extAccount";
    private static final String BEGIN_DATE_KEY = "beginDate";
    private static final String END_DATE_KEY = "endDate";
    
    private static final String CASH_DOC_TYPE = "201";
    
    private String bic;
    private String account;
    private Boolean extAccount;
    private String beginDate;
    private String endDate;
    
    private String currency;
    private String bankName;
    
    public OverturnBalanceReport() {
        super(new BalanceLoader(), "overturn_balance", "overturns", "overturns");
    }
    
    @Override
    protected void prepareData(Map parameters) {
        bic = (String) parameters.get(BIC_KEY);
        // BIC, account and the flag are required, while either date may be absent.
        if(bic == null) {
            throw new RuntimeException("Отсутствует БИК");
        }
        account = (String) parameters.get(ACCOUNT_KEY);
        if(account == null) {
            throw new RuntimeException("Отсутствует счет");
        }
        String extAccountFlag = (String) parameters.get(EXT_ACCOUNT_KEY);
        if(extAccountFlag == null) {
            throw new RuntimeException("Отсутствует признак внешнего счета");
        }
        beginDate = (String) parameters.get(BEGIN_DATE_KEY);
        endDate = (String) parameters.get(END_DATE_KEY);
        // A blank date parses to null and leaves that end of the period open, so the order check
        // runs only when both dates are present; equal dates pass because after() is strict.
        Date bDate = parseDate(beginDate, "Неверный формат даты начала периода получения ведомости");
        Date eDate = parseDate(endDate, "Неверный формат даты окончания периода получения ведомости");
        if(bDate != null && eDate != null && bDate.after(eDate)) {
            throw new RuntimeException("Дата начала интервала для получения ведомости должна быть не позже даты окончания");
        }
        
        // parseBoolean gives true only for "true" in any case, so any other present value, such as
        // "yes", takes the regular account path.
        extAccount = Boolean.parseBoolean(extAccountFlag);
        if(extAccount) {
            ExtAccountsInfo acc = findExtAccount();
            DocumentData doc = acc.toDocumentContent();
            currency = doc.getStringField("CURRENCY");
            // An external account of document type 201 gets a fixed bank label instead of a lookup
            // by BIC.
            if(CASH_DOC_TYPE.equals(doc.getStringField("TYPE"))){
                bankName= "Касса";
            } else {
                bankName = findBankName();
            }
        } else {
            AccountInfo acc = findAccount();
            currency = acc.currency;
            bankName = findBankName();
        }
    }
    
    @Override
    protected Map getParameters() {
        Map result = new HashMap();
        result.put("CURRENCY", currency);
        try {
            // The client name is read from the database on each call and is not stored by
            // prepareData.
            result.put("CLIENT_NAME", SinkerServer.readClientName(database));
        } catch (ChainedException ex) {
            throw new RuntimeException("Ошибка при получении наименования клиента", ex);
        }
        result.put("BANK_NAME", bankName);
        return result;
    }
    
    @Override
    protected Properties getQueryProperties() {
        Properties props = new Properties();
        props.put(BIC_KEY, bic);
        props.put("accs", account);
        props.put("cur", currency);
        // The flag is unboxed here, so calling this before prepareData throws
        // NullPointerException.
        props.put("IS_EXT_ACCOUNT", Boolean.toString(extAccount));
        // Absent dates are left out of the properties, not set to empty values.
        if(beginDate != null){
            props.put("bDate", beginDate);
        }
        if(endDate != null){
            props.put("eDate", endDate);
        }
        props.put("TYPE", "doc/overturns");
        return props;
    }
    
    /**
     * Returns null for blank input, meaning an open period; a malformed date throws with the
     * caller's message and the ParseException as cause.
     */
    private Date parseDate(String dateStr, String exceptionMessage) {
        if(StringUtils.isBlank(dateStr)) {
            return null;
        }
        try {
            return DateUtils.getDateFormat().parse(dateStr);
        } catch (ParseException e) {
            throw new RuntimeException(exceptionMessage, e);
        }
    }
    
    private ExtAccountsInfo findExtAccount() {
        try {
            // External accounts are matched by content fields 0 and 2 against the account and BIC.
            ObjectQuery query = new ObjectQuery(ExtAccountsInfo.class, "content.0=={0} && content.2=={1}", account, bic);
            SortableObjectSet set = database.query(query);
            // No match and several matches both report that the account does not belong to the
            // client.
            if(set.size() != 1) {
                throw new RuntimeException("Счет '" + account + "' не принадлежит клиенту");
            }
            return (ExtAccountsInfo)set.getObject(0);
        } catch(ChainedException e) {
            throw new RuntimeException("Ошибка при получении счета", e);
        }
    }
    
    private String findBankName() {
        try {
            ObjectQuery accQuery = new ObjectQuery(RussianSWIFTInfo.class, "bic=={0}", bic);
            // Bank names come from the shared ibank database, not the report's own database.
            SortableObjectSet objSet = SinkerServer.getIbankDb().query(accQuery);
            // When several entries share the BIC, the first entry's name is used.
            if(objSet.size() > 0) {
                return ((RussianSWIFTInfo) objSet.getObject(0)).name;
            } else {
                throw new RuntimeException("Ошибка при получении наименования банка. Банк с БИК '" + bic +
                        "' не найден");
            }
        } catch(ChainedException e) {
            throw new RuntimeException("Ошибка при получении банка", e);
        }
    }
    
    private AccountInfo findAccount() {
        try {
            // Regular accounts must match both account number and BIC exactly once.
            ObjectQuery query = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1}", account, bic);
            SortableObjectSet set = database.query(query);
            if(set.size() != 1) {
                throw new RuntimeException("Счет '" + account + "' не принадлежит клиенту");
            }
            return (AccountInfo)set.getObject(0);
        } catch(ChainedException e) {
            throw new RuntimeException("Ошибка при получении счета", e);
        }
    }
}
