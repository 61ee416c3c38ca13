package com.melrinia.ui;

/**
 * Print forms of the payments registry, chosen by the reports.reestr.payment.print_form setting;
 * folder names the form's report.
 */
enum ReportFormat {
    STD("jr_payment_list"),
    BUDGET("jr_payment_list_budget"),
    GAZBANK("jr_payment_list_gazbank");

    final String folder;

    ReportFormat(String folder) {
        this.folder = folder;
    }
}
