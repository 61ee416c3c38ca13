/*
 * Reads bank data through the DAO. It returns bank details by BIC, with an option to hide federal
 * treasury banks, and treasury accounts by treasury BIC mapped to import-core objects. Blank
 * identifiers and DAO failures are raised as core exceptions.
 */
package com.melrinia.sinker.imp.source;

import serial.CountersException;

import com.melrinia.imp.core.content.InfBank;
import com.melrinia.imp.core.content.InfTreasuryAccount;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.IBankSource;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.TreasuryAccount;
import com.melrinia.sinker.dao.IJeevesDao;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Источник информации про банки.
 */
public class BankSource implements IBankSource {

    private final IJeevesDao ibankDao;

    public BankSource(IJeevesDao ibankDao) {
        this.ibankDao = ibankDao;
    }

    @Override
    public InfBank getBankInfo(String bic, boolean federalTreasuryAllowed) {
        RussianSWIFTInfo bankInfo;
        if ((bankInfo = getRussianSWIFTInfo(bic)) == null) {
            return null;
        }
        // The treasury flag is set only when the stored marker is exactly 1; any other value
        // counts as an ordinary bank.
        boolean federalTreasuryFlag = 1 == bankInfo.zz0FederalTreasury;
        // Unless the caller allows it, a treasury bank is returned as null, the same as an unknown
        // BIC.
        if (!federalTreasuryAllowed && federalTreasuryFlag) {
            return null;
        }
        InfBank infbank = new InfBank();
        infbank.setName(bankInfo.name);
        infbank.setAccount(bankInfo.account);
        infbank.setFederalTreasury(federalTreasuryFlag);
        return infbank;
    }

    @Override
    public List<InfTreasuryAccount> getTreasuryAccounts(String treasuryBic) {
        List<TreasuryAccount> treasuryAccounts = getTreasuryAccountsByBic(treasuryBic);
        // Each stored treasury account is copied with its account number, bank BIC and bank name,
        // keeping the order the DAO returns.
        return treasuryAccounts.stream()
                .map(treasuryAccount -> new InfTreasuryAccount(
                treasuryAccount.accountNumber,
                treasuryAccount.bankBic,
                treasuryAccount.bankName)
        ).collect(Collectors.toList());
    }

    /**
     * Получить информацию по банку из библиотеки импорта банков.
     */
    @Override
    public InfBank getRuBank(String bic) {
        // Resolves the stored BIC first, then loads bank info for it. A new empty InfBank is
        // returned instead of null when nothing is found.
        InfBank res = getBankInfo(ibankDao.findExistBankBic(bic).bic);
        if (res == null) {
            res = new InfBank();
        }
        return res;
    }

    private RussianSWIFTInfo getRussianSWIFTInfo(String bic) {
        // The BIC is validated before any DAO call, so a blank value never reaches the database.
        if ((bic == null) || (bic.trim().isEmpty())) {
            throw new ImportCoreException("Идентификатор банка отсутствует");
        }
        try {
            // A null result means the BIC is unknown; getBankInfo passes that on as null.
            return ibankDao.loadRussianSwiftInfo(bic);
        } catch (CountersException ex) {
            throw new ImportCoreException("Ошибка при получении банка", ex);
        }
    }

    private List<TreasuryAccount> getTreasuryAccountsByBic(String treasuryBic) {
        // The same blank check applies to the treasury BIC, but with its own message.
        if ((treasuryBic == null) || (treasuryBic.trim().isEmpty())) {
            throw new ImportCoreException("Идентификатор Федерального казначейства/Территориального органа Федерального "
                    + "казначейства отсутствует");
        }
        try {
            return ibankDao.listTreasuryAccounts(treasuryBic);
        } catch (CountersException ex) {
            throw new ImportCoreException("Ошибка при получении списка казначейских счетов", ex);
        }
    }


}
