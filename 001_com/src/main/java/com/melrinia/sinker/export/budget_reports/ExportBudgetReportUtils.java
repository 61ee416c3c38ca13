/*
 * Builds account rows for budget report exports from budget account records. loadBudgetAccounts
 * lists a budget's account records through one DAO. getAccounts turns the records into maps with
 * ACCOUNT, CLIENT_NAME and BANK_NAME keys, resolving bank names by BIC through the other DAO. The
 * three-argument overload chains both with no account filter. DAO failures come back as
 * RuntimeException with the cause attached.
 */
package com.melrinia.sinker.export.budget_reports;

import serial.CountersException;

import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.dao.IJeevesDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ExportBudgetReportUtils {

    private ExportBudgetReportUtils() {
    }

    public static List<Map<String, String>> getAccounts(IJeevesDao ibankDao, IJeevesDao clientDao, long budgetId) {
        List<BudgetAccountsInfo> accountsInfos = loadBudgetAccounts(clientDao, budgetId);
        return getAccounts(ibankDao, clientDao, accountsInfos, null);
    }

    public static List<Map<String, String>> getAccounts(
            IJeevesDao ibankDao, IJeevesDao clientDao, List<BudgetAccountsInfo> accountsInfos, List<String> filter) {
        String clientName;
        try {
            // The client name is loaded once and shared by every row.
            clientName = clientDao.getClientName();
        } catch (CountersException ex) {
            throw new RuntimeException("Ошибка при загрузке наименования клиента", ex);
        }

        List result = new ArrayList<>();
        for (final BudgetAccountsInfo accountsInfo : accountsInfos) {
            String account = (String) accountsInfo.getValue("ACCOUNT");
            // A null filter keeps every account; otherwise only accounts contained in the filter
            // list are kept, so an empty filter yields an empty result.
            if (filter != null && !filter.contains(account))
                continue;

            Map<String, String> accountMap = new HashMap<>();
            accountMap.put("ACCOUNT", account);
            accountMap.put("CLIENT_NAME", clientName);
            accountMap.put("BANK_NAME",
                    getBankName(ibankDao, accountsInfo.getStringValue("BANK_BIC")));

            result.add(accountMap);
        }
        return result;
    }
    
    public static List<BudgetAccountsInfo> loadBudgetAccounts(IJeevesDao dao, long budgetId) {
        try {
            // Passes null as the client argument, unlike the engine, which passes the synced
            // client id; any exception is wrapped, not only CountersException.
            return dao.listBudgetAccountsInfo(budgetId, null);
        } catch (Exception e) {
            throw new RuntimeException("Ошибка при загрузке списка бюджетных счетов", e);
        }
    }

    private static String getBankName(IJeevesDao dao, String bic) {
        try {
            // BIC "0" maps to the fixed cash desk name "Касса", and a BIC with no record yields an
            // empty name rather than an error.
            if ("0".equals(bic))
                return "Касса";
            RussianSWIFTInfo swiftInfo = dao.loadRussianSwiftInfo(bic);
            if (swiftInfo == null) {
                return "";
            } else {
                return swiftInfo.name;
            }
        } catch (CountersException ex) {
            throw new RuntimeException("Ошибка при получении наименования банка", ex);
        }
    }
}
