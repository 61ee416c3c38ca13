/*
 * Builds lists of maps describing budget-payment accounts. Accounts for a payer key come from the
 * client database, and each becomes a map with ACCOUNT, CLIENT_NAME and BANK_NAME, where the bank
 * name is found by BIC in the bank database. Every failure is rethrown as a RuntimeException, so
 * one bad record or unknown BIC aborts the whole list.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.document.DocumentData;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Вспомогательные методы для формирования списков банковских счетов, используемых при
 * платежах в бюджетную систему.
 */
class AccountListBuilder {

    /**
     * Only static helpers; no instances are made.
     */
    private AccountListBuilder() {
    }

    /**
     * @param corrKey Ключ плательщика
     * @return Список счетов по указанному плательщику.
     */
    public static List buildAccountMaps(long corrKey) {
        List budgetAccounts = loadBudgetAccounts(corrKey);
        // A null allowed list means no account is filtered out.
        return buildAccountMaps(budgetAccounts, null);
    }

    /**
     * Сконструировать список счетов на основе загруженного списка бюджетных счетов.<br/>
     * Если задан список разрешённых счетов, остальные счета пропускаются.<br/>
     * @noinspection unchecked
     */
    public static List buildAccountMaps(List budgetAccounts, List allowedAccounts) {
        String clientName;
        try {
            // The client name is read once and put into every map.
            clientName = SinkerServer.readClientName(SinkerServer.getClientDb());
        } catch (ChainedException e) {
            final String msg = "Ошибка при загрузке наименования клиента";
            throw new RuntimeException(msg, e);
        }

        List accounts = new ArrayList();
        for (Object budgetAcc : budgetAccounts) {
            final BudgetAccountsInfo info = (BudgetAccountsInfo)budgetAcc;
            DocumentData deAcc = info.toDocumentContent();
            String account = deAcc.getStringField("ACCOUNT");

            // An empty allowed list skips every account; matching uses the exact account string.
            if ((allowedAccounts != null) && !allowedAccounts.contains(account))
                continue;

            Map map = new HashMap();
            map.put("ACCOUNT", account);
            map.put("CLIENT_NAME", clientName);

            String bankBic = deAcc.getStringField("BANK_BIC");
            // A BIC with no bank record throws here and ends the whole build, not just this
            // account.
            String bankName = bankName(bankBic);
            map.put("BANK_NAME", bankName);

            accounts.add(map);
        }
        return accounts;
    }

    /**
     * Загрузить все бюджетные счета, относящиеся к заданному плательщику.
     */
    public static List loadBudgetAccounts(long corrKey) {
        try {
            // Matches records on content.0 against the payer key, which is bound as parameter 0.
            final ObjectQuery query = new ObjectQuery(BudgetAccountsInfo.class, "content.0=={0}");
            query.bindParameter(0, corrKey);
            // Collections.list copies the result enumeration into a new ArrayList.
            return Collections.list(SinkerServer.getClientDb().query(query).enumerate());
        } catch (Exception e) {
            final String msg = "Ошибка при загрузке списка бюджетных счетов";
            throw new RuntimeException(msg, e);
        }
    }

    private static String bankName(String bankBic) {
        try {
            // BIC "0" is answered without a query, with the name "Касса".
            if ("0".equals(bankBic)) {
                return "Касса";
            }

            final ObjectQuery query = new ObjectQuery(RussianSWIFTInfo.class, "bic=={0}", bankBic);
            final SortableObjectSet res = SinkerServer.getIbankDb().query(query);
            if (res.size() <= 0) {
                final String msg = "Ошибка при получении наименования банка. Банк с БИК '" + bankBic + "' не найден";
                throw new RuntimeException(msg);
            }
            // When several records match, the first one's name is used.
            final RussianSWIFTInfo info = (RussianSWIFTInfo)res.getObject(0);
            return info.name;
        } catch (ChainedException e) {
            throw new RuntimeException("Ошибка при получении банка", e);
        }
    }
}
