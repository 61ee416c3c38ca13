package com.melrinia.imp.core.source;

import com.melrinia.imp.core.content.InfBank;
import com.melrinia.imp.core.content.InfTreasuryAccount;

import java.util.List;

public interface IBankSource {
    default InfBank getBankInfo(String bic) {
        // Branches are not loaded by this shortcut.
        return getBankInfo(bic, false);
    }

    /**
     * Получить информацию о банке по его BIC.
     *
     * @param bic         BIC банка
     * @param withBranchs требуется ли загрузка филиалов банка
     */
    InfBank getBankInfo(String bic, boolean withBranchs);

    /**
     * Получить список казначейских счетов по BIC банка.
     *
     * @param bic BIC банка
     */
    List<InfTreasuryAccount> getTreasuryAccounts(String bic);

    /**
     * Найти российский банк по БИК.
     *
     * @param bic БИК Банка
     */
    InfBank getRuBank(String bic);

    /**
     * Any runtime failure of the lookup is turned into null, so callers cannot tell an error from
     * an unknown BIC.
     */
    default String getBankName(String bic) {
        try {
            InfBank infBank = getBankInfo(bic);
            return infBank != null ? infBank.getName() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
