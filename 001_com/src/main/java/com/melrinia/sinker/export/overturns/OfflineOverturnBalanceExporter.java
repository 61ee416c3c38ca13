/*
 * Builds the data for an offline overturn-balance report on one client account. parseRequest reads
 * and checks the request map, then looks up the currency and bank name through the two DAOs and
 * stores them in fields. getProperties and getAdditionalFields later only read those fields, so
 * parseRequest must run first. Every lookup failure, missing value or DAO CountersException ends
 * in a RuntimeException with a Russian message.
 */
package com.melrinia.sinker.export.overturns;

import serial.CountersException;

import com.melrinia.pc_banking.engine.BalanceLoader;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.print.report.AbstractOfflineReportPrintDataProvider;
import com.melrinia.sinker.util.DateUtils;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Загрузчик оборотно-сальдовой ведомости для оффлайн сервера.
 *
 */
public class OfflineOverturnBalanceExporter extends AbstractOfflineReportPrintDataProvider {

    /**
     * Keys read from the request map; BIC is also reused as a key in getProperties.
     */
    private static final String BIC = "bic";
    private static final String ACCOUNT = "account";
    private static final String EXT_ACCOUNT = "extAccount";
    private static final String BEGIN_DATE = "beginDate";
    private static final String END_DATE = "endDate";

    // Тип счета "Касса внешняя"
    private static final String ACCOUNT_TYPE_EXT_CASH_DESK = "201";

    /**
     * Set only by parseRequest; the fields stay null until it has run.
     */
    private String bic;
    private String account;
    private Boolean extAccount;
    private String beginDate;
    private String endDate;
    private String currency;
    private String bankName;

    public OfflineOverturnBalanceExporter(final IJeevesDao ibankDao, final IJeevesDao clientDao) {
        super("CREATE_OBR", "overturns", new BalanceLoader(), ibankDao, clientDao);
    }

    @Override
    public void parseRequest(final Map<String, String> requestProperties) {

        this.bic = requestProperties.get(BIC);
        if (bic == null) {
            throw new RuntimeException("Отсутствует БИК");
        }

        this.account = requestProperties.get(ACCOUNT);
        if (account == null) {
            throw new RuntimeException("Отсутствует счет");
        }

        // The flag must be present, but its value is only checked later by Boolean.parseBoolean.
        final String extAccountFlag = requestProperties.get(EXT_ACCOUNT);
        if (extAccountFlag == null) {
            throw new RuntimeException("Отсутствует признак внешнего счета");
        }

        this.beginDate = requestProperties.get(BEGIN_DATE);
        this.endDate = requestProperties.get(END_DATE);

        // Absent or empty dates give null and are allowed, so either end of the period may be
        // open.
        final Date begDate = parseDate(beginDate, "Неверный формат даты начала периода получения ведомости");
        final Date endDate = parseDate(this.endDate, "Неверный формат даты окончания периода получения ведомости");

        // The order check runs only when both dates are given; equal dates pass because after is
        // strict.
        if (begDate != null && endDate != null && begDate.after(endDate)) {
            throw new RuntimeException("Дата начала интервала для получения ведомости должна быть не позже даты окончания");
        }

        // Any value other than "true", ignoring case, gives false: "yes" or "1" give false.
        extAccount = Boolean.parseBoolean(extAccountFlag);

        if (extAccount) {
            final ExtAccountsInfo accountDetail = findExtAccount();
            this.currency = accountDetail.getStringValue("CURRENCY");
            // An external account of type "201" gets the fixed name "Касса" and skips the BIC
            // lookup; any other type uses getBankName.
            this.bankName = ACCOUNT_TYPE_EXT_CASH_DESK.equals(accountDetail.getStringValue("TYPE")) ? "Касса" : getBankName();

        } else {
            // Ordinary accounts take their currency from AccountInfo and always get their bank
            // name from the BIC lookup.
            this.currency = findAccount().currency;
            this.bankName = getBankName();
        }
    }

    @Override
    public Map<String, Object> getAdditionalFields(final ListResponse<Content> response) {

        final Map<String, Object> extensionFields = new HashMap<String, Object>();
        extensionFields.put("CURRENCY", currency);

        // The client name is fetched on each call rather than cached by parseRequest.
        try {
            extensionFields.put("CLIENT_NAME", clientDao.getClientName());
        } catch (CountersException e) {
            throw new RuntimeException("Ошибка при получении наименования клиента", e);
        }

        extensionFields.put("BANK_NAME", bankName);

        return extensionFields;
    }

    @Override
    public Properties getProperties() {
        final Properties props = new Properties();

        // Output keys differ from request keys: account goes out as "accs" and the flag as
        // "IS_EXT_ACCOUNT". Properties rejects null values, so these puts need the fields set by
        // parseRequest.
        props.put(BIC, bic);
        props.put("accs", account);
        props.put("cur", currency);
        // Unboxes extAccount, which parseRequest always sets.
        props.put("IS_EXT_ACCOUNT", Boolean.toString(extAccount));

        // Only null is tested here, so an empty beginDate is still sent as "bDate" even though
        // parseDate treated it as no date.
        if (beginDate != null) {
            props.put("bDate", beginDate);
        }

        if (endDate != null) {
            props.put("eDate", endDate);
        }

        props.put("TYPE", "doc/overturns");

        return props;
    }

    /**
     * Парсит дату
     *
     * @param date           строка, содержащая дату
     * @param errorMsgPrefix сообщение об ошибке
     * @return дата или null, если строка пуста
     */
    private Date parseDate(final String date, final String errorMsgPrefix) {
        Date result = null;

        // StringUtils.isEmpty is true for both null and "", so neither reaches DateUtils.
        if (!StringUtils.isEmpty(date)) {
            result = DateUtils.parseDate(date, errorMsgPrefix);
        }

        return result;
    }

    /**
     * Возвращает детальную информацию о внешнем счете клиента
     *
     * @return детальная информация о внешнем счете
     */
    private ExtAccountsInfo findExtAccount() {
        try {
            // A null result means the account is not found among the client's external accounts,
            // and that is reported as not belonging to the client.
            final ExtAccountsInfo detail = clientDao.findExtAccountsInfo(bic, account, null);
            if (detail == null) {
                throw new RuntimeException("Счет '" + account + "' не принадлежит клиенту");
            }
            return detail;
        } catch (CountersException e) {
            throw new RuntimeException("Ошибка при получении счета", e);
        }
    }

    /**
     * Возвращает название российского банка
     *
     * @return название банка
     */
    private String getBankName() {
        try {
            final RussianSWIFTInfo swiftInfo = ibankDao.loadRussianSwiftInfo(bic);
            // An unknown BIC is an error, not an empty name.
            if (swiftInfo == null) {
                throw new RuntimeException("Ошибка при получении наименования банка. Банк с БИК '" + bic + "' не найден");
            }

            return swiftInfo.name;
        } catch (CountersException e) {
            throw new RuntimeException("Ошибка при получении банка", e);
        }
    }

    /**
     * Возвращает детальную информацию о счете клиента
     *
     * @return детальная информация о счете
     */
    private AccountInfo findAccount() {
        try {
            // Same lookup pattern as findExtAccount, but against the client's ordinary accounts.
            final AccountInfo detail = clientDao.findAccount(bic, account, null);
            if (detail == null) {
                throw new RuntimeException("Счет '" + account + "' не принадлежит клиенту");
            }
            return detail;
        } catch (CountersException e) {
            throw new RuntimeException("Ошибка при получении счета", e);
        }
    }
}
