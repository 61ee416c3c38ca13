/*
 * Supplies the STF exporter with organization details and an account description. The account
 * comes from an external account record or from an account held in the system, chosen by the
 * export info's external flag. The returned AccountInfo holds the currency and comment text, a
 * flag set only for internal accounts of type 1, a loan flag, and the correspondent account of the
 * account's bank.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;
import com.melrinia.ibank.export.machine.opers.stf.StfOpersExporterHelper;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IJeevesDao;

import java.util.Map;

class OfflineStfOpersExporterHelper extends AbstractOpersExporterHelper implements StfOpersExporterHelper {

    /**
     * The TYPE value that sets the loan flag; calling equals on the constant gives false rather
     * than failing when TYPE is absent.
     */
    private static final String LOAN_ACCOUNT_TYPE = "7";

    OfflineStfOpersExporterHelper(IJeevesDao ibankDao, IJeevesDao clientDao) {
        super(ibankDao, clientDao);
    }

    @Override
    public String getOrganizationName(long organizationId) {
        return getClientInfo(organizationId).getMainProperty("NAME");
    }

    @Override
    public String getOrganizationInn(long organizationId) {
        return getClientInfo(organizationId).getMainProperty("INN");
    }

    @Override
    public String getOrganizationKpp(long organizationId) {
        return getClientInfo(organizationId).getMainProperty("KPP");
    }

    /**
     * Trace for an external account: TYPE "7" gives loan true and the correspondent account of the
     * bank found by BIC. TYPE "201" gives loan false and an empty correspondent account, skipping
     * the bank lookup. The third flag is always false here.
     */
    @Override
    public AccountInfo getAccountInfo(OpersExportInfo exportInfo) {
        if (exportInfo.isExternal() == true) {
            ExtAccountsInfo extAccount = findExtAccountById(exportInfo);
            String type = extAccount.getStringValue("TYPE");
            // для кассы (тип "201") корр. счёт не заполняется
            return new AccountInfo(extAccount.getStringValue("CURRENCY"),
                    extAccount.getStringValue("COMMENTS"), false, LOAN_ACCOUNT_TYPE.equals(type),
                    "201".equals(type) ? "" : getExternalBankInfo(extAccount.getStringValue("BIC"))
                            .account);
        }
        // For internal accounts, comments and TYPE come from the client's account properties,
        // looked up with the account id as the ibank code.
        com.melrinia.sinker.core.AccountInfo account = findAccountById(exportInfo);
        ClientInfoData clientInfo = getClientInfo(exportInfo.getOrganizationId());
        Map<String, String> accProps = clientInfo.getAccountFromIbankCode(String.valueOf(account.id));
        // The correspondent account is the BIC_ACC value of the client's bank that matches the
        // account's BIC.
        Map<String, Object> bankProps = clientInfo.getBank(account.bic, "BIC");
        return new AccountInfo(account.currency, accProps.get("COMMENTS"),
                account.type == 1, LOAN_ACCOUNT_TYPE.equals(accProps.get("TYPE")),
                (String) bankProps.get("BIC_ACC"));
    }
}
