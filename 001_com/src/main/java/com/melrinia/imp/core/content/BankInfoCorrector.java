package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.source.IBankSource;

import java.util.List;

/**
 * Fills the bank name and account fields of the current document from the bank directory entry
 * found by BIC.
 */
@Bean
public class BankInfoCorrector {

    private final IBankSource bankSource;
    private final ImportDocument content;

    /**
     * Корректировка реквизитов банка и счета по БИК.
     *
     * @param bankSource получение информации о банке ФО
     */
    public BankInfoCorrector(@Inject IBankSource bankSource, @Inject ImportDocument content) {
        this.bankSource = bankSource;
        this.content = content;
    }

    /**
     * Получение информации о банке ФО по БИКу.
     *
     * @param bicField  поле БИК
     * @param nameField поле наименования банка
     * @param accField  поле расчетного счета
     */
    public void apply(String bicField, String nameField, String accField) {
        apply(bicField, nameField, accField, false);
    }

    /**
     * Получение информации о банке ФО по БИКу.
     *
     * @param bicField  поле БИК
     * @param nameField поле наименования банка
     * @param accField  поле расчетного счета
     * @param strict    передается в запрос информации о банке
     */
    public void apply(String bicField, String nameField, String accField, boolean strict) {
        String bic = content.get(bicField);

        // No entry for the BIC leaves the document untouched.
        InfBank bankInfo = bankSource.getBankInfo(bic, strict);
        if (bankInfo == null) {
            return;
        }

        if (!bankInfo.isFederalTreasury()) {
            applyBank(nameField, accField, bankInfo);
            return;
        }

        // Always true at this point, since the non-treasury case has already returned.
        if (bankInfo.isFederalTreasury()) {
            List<InfTreasuryAccount> treasuryAccounts = bankSource.getTreasuryAccounts(bic);
            applyFederalTreasury(nameField, accField, bankInfo, treasuryAccounts);
        }
    }

    // бранч, если банк не является казначейством ФО
    private void applyBank(String nameField, String accField, InfBank bankInfo) {
        content.put(nameField, bankInfo.getName());
        content.put(accField, bankInfo.getAccount());
    }

    // бранч, если банк является казначейством ФО
    private void applyFederalTreasury(String nameField, String accField, InfBank bankInfo,
                                      List<InfTreasuryAccount> treasuryAccounts) {
        InfTreasuryAccount account = null;

        // A single treasury account is taken as it is; with several, the account already in the
        // document decides, and with none or no match nothing is written.
        if (treasuryAccounts.size() == 1) {
            account = treasuryAccounts.get(0);
        } else if (!content.get(accField, "").trim().isEmpty()) {
            // Trimmed so surrounding spaces do not stop the match with the listed account numbers.
            String accountNumber = content.get(accField).trim();
            account = treasuryAccounts.stream()
                    .filter(candidate -> accountNumber.equals(candidate.getAccountNumber()))
                    .findFirst()
                    .orElse(null);
        }

        if (account != null) {
            // The name is the account's bank name and the directory name joined by a double slash.
            content.put(nameField, account.getBankName() + "//" + bankInfo.getName());
            content.put(accField, account.getAccountNumber());
        }
    }

}
