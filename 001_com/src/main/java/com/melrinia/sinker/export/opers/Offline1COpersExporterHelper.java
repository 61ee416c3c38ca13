/*
 * Supplies the 1C operations exporter with organization and account details read through the
 * lookups inherited from AbstractOpersExporterHelper. Organization name, INN and KPP come from the
 * main properties of the client record for the organization id. getAccountInfo picks an external
 * account record or an account held in the system by the export info's external flag. From it, it
 * returns currency, bank name, BIC and correspondent account.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.export.ExtractOperationCode;
import com.melrinia.ibank.export.machine.opers.OpersExportInfo;
import com.melrinia.ibank.export.machine.opers._1c._1COpersExporterHelper;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.dao.IJeevesDao;

import java.util.Map;

public class Offline1COpersExporterHelper extends AbstractOpersExporterHelper implements _1COpersExporterHelper {

    public Offline1COpersExporterHelper(IJeevesDao ibankDao, IJeevesDao clientDao) {
        super(ibankDao, clientDao);
    }

    @Override
    public String getOperationDescription(String opType, String opSubtype) {
        // The description comes from the operation code resolved for the given type and subtype
        // pair.
        return ExtractOperationCode.getOperationCode(opType, opSubtype).getDescription();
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
     * An external account takes its currency and BIC from its own record. For type "201" it gets
     * the fixed name "Касса" and an empty correspondent account, with no bank lookup; any other
     * type takes both from the external bank info for its BIC. An internal account finds its bank
     * among the client's banks by BIC, reading NAME and BIC_ACC.
     */
    @Override
    public _1COpersExporterHelper.AccountInfo getAccountInfo(OpersExportInfo exportInfo) {
        String curr;
        String bic;
        String name;
        String corrAcc;
        if (exportInfo.isExternal()) {
            ExtAccountsInfo extAccount = findExtAccountById(exportInfo);
            curr = extAccount.getStringValue("CURRENCY");
            bic = extAccount.getStringValue("BIC");
            String accountType = extAccount.getStringValue("TYPE");
            // тип "201" - касса
            if (accountType.equals("201") == true) {
                name = "Касса";
                corrAcc = "";
            } else {
                RussianSWIFTInfo bankInfo = getExternalBankInfo(bic);
                name = bankInfo.name;
                corrAcc = bankInfo.account;
            }
        } else {
            com.melrinia.sinker.core.AccountInfo account = findAccountById(exportInfo);
            curr = account.currency;
            bic = account.bic;
            Map<String, Object> bankInfo = getClientInfo(exportInfo.getOrganizationId()).getBank(account.bic, "BIC");
            name = (String) bankInfo.get("NAME");
            corrAcc = (String) bankInfo.get("BIC_ACC");
        }

        // Argument order is currency, name, BIC, correspondent account, which differs from the
        // order the locals are declared in.
        return new _1COpersExporterHelper.AccountInfo(curr, name, bic, corrAcc);
    }
}
