/*
 * Supplies the CSV exporter with its column switches, and looks up the account currency and
 * organization name for a statement.
 */
package com.melrinia.ibank.export.machine.opers.csv;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

public interface CsvOpersExporterHelper {

    boolean isExportClientName();
    boolean isExportOperId();
    boolean isMulticlient();

    String getAccountCurrency(OpersExportInfo reportInfo);
    String getOrganizationName(long orgId);
}
