package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.export.machine.opers.OperationsReport;
import com.melrinia.ibank.export.machine.opers.OpersExportInfo;
import com.melrinia.ibank.print.ExtractOperationCode;
import com.melrinia.ibank.print.IUserAccountInfo;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.export.model.OperationDocumentExportData;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

/**
 * Helper для выгрузки документов по операциям: реквизиты счета и клиента, имена файлов и выписка
 * по счету выгрузки.
 */
public class DocumentsOpersExporterHelper extends AbstractOpersExporterHelper {

    private final OpersExportInfo exportInfo = new OpersExportInfo();

    DocumentsOpersExporterHelper(IJeevesDao ibankDao, IJeevesDao clientDao, OperationDocumentExportData data) {
        super(ibankDao, clientDao);
        exportInfo.setAccountId(data.getAccountId());
        exportInfo.setExternal(data.isExternal());
    }

    /**
     * External accounts take bank data from the external account record and the bank list by BIC;
     * own accounts take it from the client's bank list by BIC (as the 1C helper does).
     */
    public IUserAccountInfo getAccountInfo() {
        final String account;
        final String currency;
        final String bic;
        final String bankName;
        final String corrAccount;
        if (exportInfo.isExternal()) {
            ExtAccountsInfo extAccount = findExtAccountById(exportInfo);
            account = extAccount.getStringValue("ACCOUNT");
            currency = extAccount.getStringValue("CURRENCY");
            bic = extAccount.getStringValue("BIC");
            RussianSWIFTInfo bankInfo = getExternalBankInfo(bic);
            bankName = bankInfo == null ? null : bankInfo.name;
            corrAccount = bankInfo == null ? null : bankInfo.account;
        } else {
            AccountInfo info = findAccountById(exportInfo);
            account = info.account;
            currency = info.currency;
            bic = info.bic;
            Map<String, Object> bankInfo = getClientInfo(exportInfo.getOrganizationId()).getBank(bic, "BIC");
            bankName = (String) bankInfo.get("NAME");
            corrAccount = (String) bankInfo.get("BIC_ACC");
        }
        final ClientInfoData client = getClientInfo(exportInfo.getOrganizationId());
        return new IUserAccountInfo() {
            public String getBankName(Date valueDate) {
                return bankName;
            }

            public String getBankBic(Date valueDate) {
                return bic;
            }

            public String getCorrAccount(Date valueDate) {
                return corrAccount;
            }

            public boolean isBankCorrespondent() {
                return false;
            }

            public String getClientName() {
                return client.getMainProperty("NAME");
            }

            public String getClientInn() {
                return client.getMainProperty("INN");
            }

            public String getClientKpp() {
                return client.getMainProperty("KPP");
            }

            public String getClientAccount() {
                return account;
            }

            public String getCurrency() {
                return currency;
            }
        };
    }

    /**
     * Имя файла документа: вид документа по коду операции, номер и дата.
     */
    public String getFileName(String documentOrder, String docDate, String docNum, String adi, String oc,
            IUserAccountInfo accountInfo, boolean external) {
        String docType = ExtractOperationCode.getOperationCode(oc, accountInfo.getCurrency()).getDescription();
        return MessageFormat.format("{0} N {1} от {2}", docType, docNum, docDate);
    }

    public String getReportName(OperationDocumentExportData data) {
        return MessageFormat.format("Документы по операциям по счету N {0}", getAccountInfo().getClientAccount());
    }

    /**
     * Выписка по счету выгрузки; из нее берутся операции с выбранными хешами.
     */
    public OperationsReport getOperationsReport() throws Exception {
        return getOperationsReport(exportInfo, false);
    }
}
