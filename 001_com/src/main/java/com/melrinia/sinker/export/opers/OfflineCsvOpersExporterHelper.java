/*
 * Answers the CSV exporter's questions about what to write. Whether client names and operation ids
 * go into the output is read from boolean system properties that default to false. Account
 * currency and organization name come through the inherited lookups, and the helper always reports
 * a single-client export.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;
import com.melrinia.ibank.export.machine.opers.csv.CsvOpersExporterHelper;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportUtils;

/**
 * Helper для выгрузки операций в CSV{@link com.melrinia.ibank.export.machine.opers.csv.CsvOpersExporter}
 */
public class OfflineCsvOpersExporterHelper extends AbstractOpersExporterHelper implements CsvOpersExporterHelper {

    /**
     * Package-private, so instances are created within this package, as OpersExportEngine does.
     */
    OfflineCsvOpersExporterHelper(IJeevesDao ibankDao, IJeevesDao clientDao) {
        super(ibankDao, clientDao);
    }

    @Override
    public boolean isExportClientName() {
        return ExportUtils.getBooleanSystemProperty(this.clientDao, "statement.account.export_client_name", false);
    }

    @Override
    public String getAccountCurrency(OpersExportInfo exportInfo) {
        // External accounts keep their currency in the CURRENCY field of the external record,
        // while internal accounts carry it on the account object itself.
        if (exportInfo.isExternal() == true) {
            ExtAccountsInfo extAccount = findExtAccountById(exportInfo);
            return extAccount.getStringValue("CURRENCY");
        }
        AccountInfo account = findAccountById(exportInfo);
        return account.currency;
    }

    @Override
    public String getOrganizationName(long organizationId) {
        return getClientInfo(organizationId).getMainProperty("NAME");
    }

    /**
     * A constant false: this helper never serves a multi-client export.
     */
    @Override
    public boolean isMulticlient() {
        return false;
    }

    @Override
    public boolean isExportOperId() {
        return ExportUtils.getBooleanSystemProperty(this.clientDao,
                "statement.account.export_oper_id", false);
    }

}
