/*
 * Supplies account lists for import. Bank accounts stored as AccountInfo are combined with type,
 * comments and state from the native client, looked up by account id. When the filter asks for
 * external accounts, ExtAccountsInfo records are appended as well. The full list is built first
 * and then filtered in memory by the filter's BIC, account, types, currency and states, and bank
 * names come from the bank source with a fallback to the native client's bank data.
 */
package com.melrinia.sinker.imp.source;

import serial.CountersException;

import com.melrinia.imp.core.content.InfAccount;
import com.melrinia.imp.core.content.InfAccountFilter;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.IAccountSource;
import com.melrinia.imp.core.source.IBankSource;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IJeevesDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Источник информации по счетам.
 */
public class AccountSource implements IAccountSource {

    /**
     * TYPE value that marks an external cash desk; such accounts get the fixed bank name "Касса"
     * instead of a BIC lookup.
     */
    private static final String ACCOUNT_TYPE_EXT_CASH_DESK = "201";

    private final IJeevesDao clientDao;
    private final ClientSource clientSource;
    private final IBankSource bankSource;

    public AccountSource(IJeevesDao clientDao, ClientSource clientSource, IBankSource bankSource) {
        this.clientDao = clientDao;
        this.clientSource = clientSource;
        this.bankSource = bankSource;
    }

    @Override
    public List<InfAccount> getAccounts(InfAccountFilter infFilter) {
        List<InfAccount> accounts = new ArrayList<>();
        // The filter is used here only for its external flag; the remaining criteria are applied
        // afterwards by matchAccount.
        List<InfAccount> allBankAccounts = getAllBankAccounts(infFilter);
        for (InfAccount account : allBankAccounts) {
            if (matchAccount(infFilter, account)) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    /**
     * Получить все счета банка и сформировать список бизнесовых счетов
     */
    private List<InfAccount> getAllBankAccounts(InfAccountFilter infFilter) {
        try {
            List<InfAccount> accounts = new ArrayList<>();

            List<AccountInfo> bankAccountInfos = clientDao.list(AccountInfo.class);
            for (AccountInfo accountInfo : bankAccountInfos) {

                // One native-client lookup per account, keyed by the account id as a string. TYPE
                // and STATE must be present and numeric, or Integer.parseInt throws a
                // NumberFormatException that is not wrapped.
                Map<String, String> extAccount = clientSource.toNativeClient().
                        getAccountFromIbankCode(String.valueOf(accountInfo.id));
                accounts.add(new InfAccount()
                        .setId(accountInfo.id)
                        .setType(Integer.parseInt(extAccount.get("TYPE")))
                        .setAccount(accountInfo.account)
                        .setBic(accountInfo.bic)
                        .setComments(extAccount.get("COMMENTS"))
                        .setBankName(resolveBankName(accountInfo.bic))
                        .setCurrency(accountInfo.currency)
                        .setState(Integer.parseInt(extAccount.get("STATE"))));
            }
            // счета добавленные в отдельном клиенте в ч. (кассы и внешние счета)
            if (infFilter.isExternalFlag()) {
                List<ExtAccountsInfo> extAccountInfos = clientDao.list(ExtAccountsInfo.class);
                for (ExtAccountsInfo extAccountInfo : extAccountInfos) {
                    String bik = extAccountInfo.getStringValue("BIC");
                    // Cash desks are detected by the TYPE string, while the stored type is read as
                    // an int. A cash desk skips resolveBankName, so a blank BIC does not raise an
                    // error for it.
                    InfAccount infAccount = new InfAccount()
                            .setId(extAccountInfo.getExternalId())
                            .setType(extAccountInfo.getIntValue("TYPE"))
                            .setAccount(extAccountInfo.getStringValue("ACCOUNT"))
                            .setBic(bik)
                            .setComments(extAccountInfo.getStringValue("COMMENTS"))
                            .setBankName(ACCOUNT_TYPE_EXT_CASH_DESK.equals(extAccountInfo.getStringValue("TYPE"))
                            ? "Касса" : resolveBankName(bik))
                            .setCurrency(extAccountInfo.getStringValue("CURRENCY"))
                            .setState(extAccountInfo.getIntValue("STATUS"));
                    accounts.add(infAccount);
                }
            }
            return accounts;
        } catch (CountersException ex) {
            // A DAO error from either list becomes a core exception that stops the whole request.
            throw new ImportCoreException("Ошибка при получении списка счетов", ex);
        }
    }

    /**
     * Находит название банка по БИК в справочнике, либо в клиенте отправителя.
     */
    private String resolveBankName(String bic) {
        // A null or blank BIC is treated as an error, not as an unknown bank.
        if ((bic == null) || (bic.trim().isEmpty())) {
            throw new ImportCoreException("Идентификатор банка отсутствует");
        }
        String bankName;
        // The bank source is tried first; only a null name falls back to the sender client's bank
        // record.
        if ((bankName = bankSource.getBankName(bic)) != null) {
            return bankName;
        }
        // ищем в клиенте - отправителе
        return (String) clientSource.toNativeClient()
                .getBank(bic, "BIC")
                .get("NAME");
    }

    private boolean matchAccount(InfAccountFilter infFilter, InfAccount infAccount) {
        // Each criterion that is set must match and unset criteria are skipped, so an empty filter
        // keeps every account. BIC, account and currency use exact string equality, while types
        // and states test membership.
        if (infFilter.hasBic() && !infFilter.getBic().equals(infAccount.getBic())) {
            return false;
        }
        if (infFilter.hasAccount() && !infFilter.getAccount().equals(infAccount.getAccount())) {
            return false;
        }
        if (infFilter.hasTypes() && !infFilter.hasType(infAccount.getType())) {
            return false;
        }
        if (infFilter.hasCurrency() && !infFilter.getCurrency().equals(infAccount.getCurrency())) {
            return false;
        }
        if (infFilter.hasStates() && !infFilter.hasState(infAccount.getState())) {
            return false;
        }
        return true;
    }


}
