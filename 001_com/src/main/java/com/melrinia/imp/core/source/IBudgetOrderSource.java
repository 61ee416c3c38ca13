package com.melrinia.imp.core.source;

import com.melrinia.imp.core.content.InfAccount;
import com.melrinia.imp.core.content.InfAccountFilter;
import com.melrinia.imp.core.content.InfOrganization;

import java.util.List;

/**
 * Source of client accounts and recipients for budget orders.
 */
public interface IBudgetOrderSource {
    /**
     * Получить список счетов клиента.
     *
     * @param clientId    идентификатор клиента
     * @param budgetLevel уровень бюджета
     * @param kvskChapter код главы по бюджетной классификации
     * @param budgetItem  код бюджета
     */
    List<InfAccount> getClientAccounts(long clientId, String budgetLevel, String kvskChapter, String budgetItem);

    /**
     * Получить список подклиентов.
     */
    List<InfOrganization> getSubClients();

    /**
     * Получить счет клиента по фильтру.
     */
    InfAccount getClientAccount(InfAccountFilter filter);

    /**
     * Получить список получателей по расчетному счету.
     *
     * @param accountNumber расчетный счет
     */
    @Deprecated
    List<InfOrganization> getClientsByAccount(String accountNumber);

    /**
     * Получить список получателей по расчетному счету и бику.
     *
     * @param accountNumber расчетный счет
     * @param bic           бик банка
     */
    List<InfOrganization> getClientsByAccountAndBic(String accountNumber, String bic);
}
