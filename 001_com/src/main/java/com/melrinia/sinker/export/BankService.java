/*
 * Answers the print library's bank lookups from two databases: the ibank one for BIC records,
 * branch details and SWIFT correspondent accounts, and the client one for the client's bank data.
 * Branch history is read through ExportUtils by branch id and date. Several lookups try one source
 * and fall back to another, such as branch history before a BIC lookup for the correspondent
 * account. Lookup failures inside try blocks are rethrown as RuntimeException with the cause kept.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.print.document.IBankService;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.BanksDetailsHistory;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.iBankBIC;
import com.melrinia.sinker.dao.IJeevesDao;
import org.apache.commons.lang.StringUtils;

import serial.CountersException;

import java.util.Date;
import java.util.Map;

/**
 * Класс-обертка для сервисов по работе с банками.
 * 
 */
class BankService implements IBankService {

    private IJeevesDao ibankDao;
    private IJeevesDao clientDao;

    public BankService(IJeevesDao ibankDao, IJeevesDao clientDao) {
        this.ibankDao = ibankDao;
        this.clientDao = clientDao;
    }

    /**
     * Uses the history entry in force at the document's last save date; without a branch id or
     * entry it reads the SWIFT account for the document's BANK_BIC, which may be null.
     */
    @Override
    public String getBankCorrAcc(InfExportDocument document) {
        // ищем в истории банков
        Long branchId = document.getBranchId();
        if (branchId != null) {
            BanksDetailsHistory bankHistoryItem = ExportUtils.getBankHistoryItem(branchId, document.getHistory().getLastSaveDate());
            if (bankHistoryItem != null) {
                return bankHistoryItem.getStringValue("BILL_CORR");
            }
        }
        // если не нашли по BRANCH_ID, то ищем по БИКу
        String bic = document.getValueByName("BANK_BIC");
        return getBankAccount(bic);
    }

    /**
     * Matches the bank by the name text in BRANCH_BNK_NAME; null when no record matches.
     */
    @Override
    public String getBicCode(InfExportDocument document) {
        String bankName = document.getValueByName("BRANCH_BNK_NAME");
        iBankBIC bankBic = ibankDao.loadBankBic(bankName);
        if (bankBic == null) {
            return null;
        } else {
            return bankBic.bic;
        }
    }

    /**
     * Получение инф. о банке из истории реквизитов банка
     *
     * @param docDate Дата документа.
     * @param branchId ID филиала.
     * @return Данные о банке.
     */
    @Override
    public InfBank getBankInfoFromHistory(Date docDate, Long branchId) {
        // Stays null when branchId is null or no history entry exists for that date.
        InfBank bankInfo = null;
        if (branchId != null) {
            BanksDetailsHistory bankHistoryItem = ExportUtils.getBankHistoryItem(branchId, docDate);
            if (bankHistoryItem != null ) {
                String bankName = bankHistoryItem.getStringValue("NAME");
                String shortName = bankHistoryItem.getStringValue("SHORT_NAME");
                String engName = bankHistoryItem.getStringValue("ENG_NAME");
                String bicBank = bankHistoryItem.getStringValue("BIC");
                String bankCorrAcc = bankHistoryItem.getStringValue("BILL_CORR");
                bankInfo = new InfBank(bicBank, bankName, engName, shortName, bankCorrAcc);
            }
        }
        return bankInfo;
    }

    /**
     * Starts from the bank fields in the document content, then lets the ibank branch record
     * replace the BIC and short name outright but the names only where the content left them
     * empty. The correspondent account comes from the content, else from the client's bank data
     * for that BIC.
     */
    @Override
    public InfBank getBankInfoFromRef(InfExportDocument document) {
        String bicBank = null;
        String bankAccount = null;
        String bankName = null;
        String engName = null;
        String shortName = null;
        // castToNative must yield a PersistentDocument here, or a ClassCastException is thrown.
        PersistentDocument selectedDocument = (PersistentDocument) document.castToNative();
        TypedContent content = ContentConverter.toTypedContent(document.getType(), selectedDocument.getContent());
        bankName = content.getMetaValue("bankname");
        engName = content.getMetaValue("bankengname");
        bicBank = content.getMetaValue("bic");
        bankAccount = content.getMetaValue("bankaccount");
        if (document.getBranchId() != null) {
            try {
                BankBranchInfo bankBranchInfo = ibankDao.loadBankBranchInfo(document.getBranchId());
                if (bankBranchInfo != null) {
                    bicBank = bankBranchInfo.bik;
                    bankName = StringUtils.isEmpty(bankName) ? bankBranchInfo.name : bankName;
                    engName = StringUtils.isEmpty(engName) ? bankBranchInfo.engName : engName;
                    shortName = bankBranchInfo.shortName;
                }
            } catch (Exception e) {
                throw new RuntimeException("Ошибка при получении наименования Банка", e);
            }
        }
        if (StringUtils.isEmpty(bankAccount)) {
            if (!StringUtils.isEmpty(bicBank)) {
                try {
                    ClientInfoData clientInfoData = clientDao.loadClientInfoData();
                    // Any failure in this lookup, including a missing bank entry, surfaces as
                    // RuntimeException with the cause.
                    Map bank = clientInfoData.getBank(bicBank, "BIC");
                    bankAccount = (String) bank.get("BIC_ACC");
                } catch (Exception e) {
                    throw new RuntimeException("Ошибка при получении кор-счета Банка", e);
                }
            }
        }
        // The argument order here matches getBankInfoFromHistory: engName comes before
        // shortName.
        return new InfBank(bicBank, bankName, engName, shortName, bankAccount);
    }

    /**
     * Получение инф. о банке из БД ibank
     *
     * @param bankName Наименование банка.
     * @return Данные о банке.
     */
    @Override
    public InfBank getBankInfoByName(String bankName) {
        // The branch fields are read without a null check because loadBankBranchInfo falls back to
        // an empty record.
        iBankBIC bankBic = ibankDao.loadBankBic(bankName);
        if (bankBic != null) {
            BankBranchInfo bankBranchInfo = loadBankBranchInfo(bankBic.branchId);
            String bankCorrAcc = getBankAccount((bankBic.bic));
            return new InfBank(bankBic.bic, bankName, bankBranchInfo.engName, bankBranchInfo.shortName, bankCorrAcc);
        }
        return null;
    }

    /**
     * Parses the branch id with Long.valueOf; a non-numeric id throws NumberFormatException, which
     * is caught and wrapped. A null id or unknown branch gives a new empty BankBranchInfo, never
     * null.
     */
    private BankBranchInfo loadBankBranchInfo(String branchIdStr) {
        BankBranchInfo branchInfo = new BankBranchInfo();
        if (branchIdStr != null) {
            try {
                long branchId = Long.valueOf(branchIdStr);
                BankBranchInfo ibankBranchInfo = ibankDao.loadBankBranchInfo(branchId);
                if (ibankBranchInfo != null) {
                    branchInfo = ibankBranchInfo;
                }
            } catch (Exception e) {
                throw new RuntimeException("Ошибка при получении информации о банке", e);
            }
        }
        return branchInfo;
    }

    /**
     * Returns null when no SWIFT record exists for the BIC; a CountersException is wrapped with
     * the BIC in the message.
     */
    private String getBankAccount(String bic) {
        String bankCorrAcc = null;
        try {
            RussianSWIFTInfo bankInfo = ibankDao.loadRussianSwiftInfo(bic);
            if (bankInfo != null) {
                bankCorrAcc = bankInfo.account;
            }
        } catch (CountersException e) {
            throw new RuntimeException("Ошибка при получении информации о банке с БИКом: " + bic, e);
        }
        return bankCorrAcc;
    }
}
