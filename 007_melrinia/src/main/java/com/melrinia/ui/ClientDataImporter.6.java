package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.sinker.ActionResult;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.AcceptCriteriaAcceptorsInfo;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.AcceptLimitsInfo;
import com.melrinia.sinker.core.AcceptRuleClausesInfo;
import com.melrinia.sinker.core.AcceptRuleInfo;
import com.melrinia.sinker.core.BanksDetailsHistory;
import com.melrinia.sinker.core.BenInfo;
import com.melrinia.sinker.core.BranchInfo;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetCodesRefInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.CardTypesCurrencyInfo;
import com.melrinia.sinker.core.CashReportType;
import com.melrinia.sinker.core.CommissionKind;
import com.melrinia.sinker.core.CommonCardTypesInfo;
import com.melrinia.sinker.core.DefAccountInfo;
import com.melrinia.sinker.core.DefBankInfo;
import com.melrinia.sinker.core.DefMailboxInfo;
import com.melrinia.sinker.core.GeneralAgreement;
import com.melrinia.sinker.core.HcsProvider;
import com.melrinia.sinker.core.MailboxInfo;
import com.melrinia.sinker.core.PaymentDeliveryOrderInfo;
import com.melrinia.sinker.core.PaymentType;
import com.melrinia.sinker.core.PrintFormsSettings;
import com.melrinia.sinker.core.RateKind;
import com.melrinia.sinker.core.RcptChargeAccountsInfo;
import com.melrinia.sinker.core.RcptControlListBanksInfo;
import com.melrinia.sinker.core.RcptControlListInfo;
import com.melrinia.sinker.core.RcptControlListRecipientsInfo;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.SalaryCardTypesInfo;
import com.melrinia.sinker.core.SalaryEmployeesInfo;
import com.melrinia.sinker.core.SalaryPaymentTypesInfo;
import com.melrinia.sinker.core.SalaryTransitAccountsInfo;
import com.melrinia.sinker.core.ServiceType;
import com.melrinia.sinker.core.StaffCardsInfo;
import com.melrinia.sinker.core.StaffInfo;

public class ClientDataImporter {
    private ResponseSink outbox;
    private DataSession referenceStore;

    /**
     * Applies one server-sent reference-book update, picked by the element's "name" attribute,
     * then stores the updated RefsMetaInfo. Any name not listed here ends in ServiceException code
     * 4, and in that case the metadata is not written back.
     */
    private void updateReference(XmlElement element, String key) throws Exception {
        SinkerServer.logMessage("Обновление справочников");
        RefsMetaInfo info;
        // Exactly one RefsMetaInfo record must exist. Zero or several records fail here before any
        // reference data is touched, and the message carries the count found.
        ObjectSet set = referenceStore.query(new ObjectQuery(RefsMetaInfo.class, null));
        if (set.size() != 1)
            throw new RuntimeException(Messages.message("RefMetaNotFound", Integer.toString(set.size())));
        info = (RefsMetaInfo) set.get(0);

        String refName = element.attribute("name");
        if ("ru_swift".equals(refName)) {
            // Fixed books are replaced through their own update methods, and the entry takes the
            // server-supplied "version" attribute. child("*") passes the first child of any name.
            updateRuSwift(element.child("*"));
            info.refs.set("ru_swift", element.attribute("version"));
        }
        else if ("swift".equals(refName)) {
            updateSwift(element.child("*"));
            info.refs.set("swift", element.attribute("version"));
        }
        else if ("cbc".equals(refName)) {
            updateCbc(element.child("*"));
            info.refs.set("cbc", element.attribute("version"));
        }
        else if ("currency".equals(refName)) {
            updateCurrencies(element.child("*"));
            info.refs.set("currency", element.attribute("version"));
        }
        else if ("countries".equals(refName)) {
            // Countries receive the whole element rather than its first child.
            updateCountries(element);
            info.refs.set("countries", element.attribute("version"));
        }
        else if ("contract".equals(refName)) {
            updateContracts(element.child("*"));
            info.refs.set("contract", element.attribute("version"));
        }
        else if ("contract_payer".equals(refName)) {
            updateContractPayers(element.child("*"));
            info.refs.set("contract_payer", element.attribute("version"));
        }
        else if ("keys_info".equals(refName))
            updateKeyInfo(element.child("*"));
        else if ("vasco_token".equals(refName))
            updateVascoTokens(element.child("*"));
        else if ("sms_token".equals(refName))
            updateSmsTokens(element.child("*"));
        else if ("bank_cross_rates".equals(refName))
            updateBankCrossRates(element.child("*"));
        else if ("calendar".equals(refName))
            updateCalendar(element.child("*"));
        else if ("bank_branches".equals(refName))
            updateBankBranches(element.child("*"));
        else if ("recipients".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                // For recipients the notice goes out before the refresh import runs, so it is
                // queued even if importRecords then throws.
                outbox.push(ActionResult.fail("UWrecipients", "OK", Messages.message("RefreshRef")));
                importRecords(etmp, "recipients", RcptInfo.class);
                // After a full refresh the per-key version entry is reset to an empty string
                // instead of a server version. Per-client books are tracked as "name." + key, so a
                // key of "A1" gives "recipients.A1".
                info.refs.set("recipients." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                // A diff element with no children pushes no notice, while the diff import still
                // runs.
                if (etmp.childCount() > 0)
                    outbox.push(ActionResult.fail("UWrecipients", "OK", Messages.message("RefreshRef")));
                importDiff(etmp, "recipients", RcptInfo.class);
            }
        }
        else if ("beneficiaries".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "beneficiaries", BenInfo.class);
                info.refs.set("beneficiaries." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "beneficiaries", BenInfo.class);
                // Unlike recipients, here the diff is imported first and the notice is pushed only
                // after it succeeds with at least one child.
                if (etmp.childCount() > 0)
                    outbox.push(ActionResult.fail("UWbeneficiaries", "OK", Messages.message("RefreshRef")));
            }
        }
        else if ("salary_employees".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "salary_employees", SalaryEmployeesInfo.class);
                info.refs.set("salary_employees." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "salary_employees", SalaryEmployeesInfo.class);
                if (etmp.childCount() > 0)
                    outbox.push(ActionResult.fail("UWsalary_employees", "OK", Messages.message("RefreshRef")));
            }
        }
        else if ("salary_transit_accounts".equals(refName)) {
            // Salary transit accounts, payment types and card types push no UW notice on diff,
            // unlike recipients, beneficiaries and salary employees.
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "salary_transit_accounts", SalaryTransitAccountsInfo.class);
                info.refs.set("salary_transit_accounts." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "salary_transit_accounts", SalaryTransitAccountsInfo.class);
            }
        }
        else if ("salary_payment_types".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "salary_payment_types", SalaryPaymentTypesInfo.class);
                info.refs.set("salary_payment_types." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "salary_payment_types", SalaryPaymentTypesInfo.class);
            }
        }
        else if ("salary_card_types".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "salary_card_types", SalaryCardTypesInfo.class);
                info.refs.set("salary_card_types." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "salary_card_types", SalaryCardTypesInfo.class);
            }
        }
        else if ("common_card_types".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "common_card_types", CommonCardTypesInfo.class, referenceStore);
                // This shared book ignores key and is imported into referenceStore explicitly. Its
                // entry name keeps a trailing dot with no key, "common_card_types.", which differs
                // from keyed entries such as "staff." + key.
                info.refs.set("common_card_types.", "");
            }
            etmp = element.child("diff");
            if (etmp != null)
                importDiff(etmp, "common_card_types", CommonCardTypesInfo.class, referenceStore);
        }
        else if ("card_types_currency".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "card_types_currency", CardTypesCurrencyInfo.class);
                info.refs.set("card_types_currency." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null)
                importDiff(etmp, "card_types_currency", CardTypesCurrencyInfo.class);
        }
        else if ("branches".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "branches", BranchInfo.class, referenceStore);
                // "branches" is recorded without a dot or key, a third naming form next to "name."
                // + key and "name.". Code that reads info.refs must use the exact string written
                // here.
                info.refs.set("branches", "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "branches", BranchInfo.class, referenceStore);
                if (etmp.childCount() > 0)
                    outbox.push(ActionResult.fail("UWbranches", "OK", Messages.message("RefreshRef")));
            }
        }
        else if ("default_banks".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "default_banks", DefBankInfo.class);
                info.refs.set("default_banks." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "default_banks", DefBankInfo.class);
            }
        }
        else if ("default_accounts".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "default_accounts", DefAccountInfo.class);
                info.refs.set("default_accounts." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "default_accounts", DefAccountInfo.class);
            }
        }
        else if ("default_mailboxes".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "default_mailboxes", DefMailboxInfo.class);
                info.refs.set("default_mailboxes." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "default_mailboxes", DefMailboxInfo.class);
            }
        }
        else if ("staff".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "staff", StaffInfo.class);
                info.refs.set("staff." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "staff", StaffInfo.class);
            }
        }
        else if ("staff_cards".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "staff_cards", StaffCardsInfo.class);
                info.refs.set("staff_cards." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "staff_cards", StaffCardsInfo.class);
            }
        }
        else if ("budget".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "budget", BudgetInfo.class);
                info.refs.set("budget." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "budget", BudgetInfo.class);
            }
        }
        else if ("budget_accounts".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "budget_accounts", BudgetAccountsInfo.class);
                info.refs.set("budget_accounts." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "budget_accounts", BudgetAccountsInfo.class);
            }
        }
        else if ("budget_item".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "budget_item", BudgetItemInfo.class);
                info.refs.set("budget_item." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "budget_item", BudgetItemInfo.class);
            }
        }
        else if ("budget_codes_ref".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "budget_codes_ref", BudgetCodesRefInfo.class);
                info.refs.set("budget_codes_ref." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "budget_codes_ref", BudgetCodesRefInfo.class);
            }
        }
        else if ("budget_codes_sections".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "budget_codes_sections", BudgetCodeSectionInfo.class);
                info.refs.set("budget_codes_sections." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "budget_codes_sections", BudgetCodeSectionInfo.class);
            }
        }
        else if ("budget_calendar".equals(refName)) {
            // Like the fixed books, the budget calendar records the server's version attribute
            // instead of an empty string.
            updateBudgetCalendar(element.child("*"));
            info.refs.set("budget_calendar", element.attribute("version"));
        }
        else if ("mailboxes".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "mailboxes", MailboxInfo.class);
                info.refs.set("mailboxes." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "mailboxes", MailboxInfo.class);
            }
        }
        else if ("payment_delivery_order".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "payment_delivery_order", PaymentDeliveryOrderInfo.class, referenceStore);
                // This is the same keyless trailing-dot form as common_card_types. Books imported
                // through referenceStore use either "name." or plain "name", so each entry must
                // match its reader.
                info.refs.set("payment_delivery_order.", "");
            }
            etmp = element.child("diff");
            if (etmp != null)
                importDiff(etmp, "payment_delivery_order", PaymentDeliveryOrderInfo.class, referenceStore);
        }
        else if ("payment_types".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "payment_types", PaymentType.class, referenceStore);
                info.refs.set("payment_types.", "");
            }
            etmp = element.child("diff");
            if (etmp != null)
                importDiff(etmp, "payment_types", PaymentType.class, referenceStore);
        }
        else if ("banks_details_history".equals(refName)) {
            // This book has only a refresh path; a diff child is ignored.
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "banks_details_history", BanksDetailsHistory.class, referenceStore);
                info.refs.set("banks_details_history.", "");
            }
        }
        else if ("accept_rule".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "accept_rule", AcceptRuleInfo.class);
                info.refs.set("accept_rule." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "accept_rule", AcceptRuleInfo.class);
            }
        }
        else if ("accept_rule_clauses".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "accept_rule_clauses", AcceptRuleClausesInfo.class);
                info.refs.set("accept_rule_clauses." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "accept_rule_clauses", AcceptRuleClausesInfo.class);
            }
        }
        else if ("accept_limits".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "accept_limits", AcceptLimitsInfo.class);
                info.refs.set("accept_limits." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "accept_limits", AcceptLimitsInfo.class);
            }
        }
        else if ("accept_criteria".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "accept_criteria", AcceptCriteriaInfo.class);
                info.refs.set("accept_criteria." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "accept_criteria", AcceptCriteriaInfo.class);
            }
        }
        else if ("accept_criteria_acceptors".equals(refName)) {
            // This book accepts only a diff. A refresh child is ignored, and no version entry is
            // ever written for it.
            XmlElement etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "accept_criteria_acceptors", AcceptCriteriaAcceptorsInfo.class);
            }
        }
        else if ("rcpt_control_list".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "rcpt_control_list", RcptControlListInfo.class);
                info.refs.set("rcpt_control_list." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "rcpt_control_list", RcptControlListInfo.class);
            }
        }
        else if ("rcpt_control_list_recipients".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "rcpt_control_list_recipients", RcptControlListRecipientsInfo.class);
                info.refs.set("rcpt_control_list_recipients." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "rcpt_control_list_recipients", RcptControlListRecipientsInfo.class);
            }
        }
        else if ("rcpt_control_list_banks".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "rcpt_control_list_banks", RcptControlListBanksInfo.class);
                info.refs.set("rcpt_control_list_banks." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "rcpt_control_list_banks", RcptControlListBanksInfo.class);
            }
        }
        else if ("rcpt_charge_accounts".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "rcpt_charge_accounts", RcptChargeAccountsInfo.class, referenceStore);
                info.refs.set("rcpt_charge_accounts.", "");
            }
            etmp = element.child("diff");
            if (etmp != null)
                importDiff(etmp, "rcpt_charge_accounts", RcptChargeAccountsInfo.class, referenceStore);
        }
        else if ("rate_kind".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "rate_kind", RateKind.class, referenceStore);
                info.refs.set("rate_kind", "");
            }
            etmp = element.child("diff");
            if (etmp != null)
                importDiff(etmp, "rate_kind", RateKind.class, referenceStore);
        }
        else if ("commission_kind".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "commission_kind", CommissionKind.class, referenceStore);
                info.refs.set("commission_kind", "");
            }
            etmp = element.child("diff");
            if (etmp != null)
                importDiff(etmp, "commission_kind", CommissionKind.class, referenceStore);
        }
        else if ("cash_report_type".equals(refName)) {
            // Refresh is imported, but no version entry is recorded in info.refs for this book or
            // for service_type.
            XmlElement etmp = element.child("refresh");
            if (etmp != null)
                importRecords(etmp, "cash_report_type", CashReportType.class, referenceStore);
        }
        else if ("service_type".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null)
                importRecords(etmp, "service_type", ServiceType.class, referenceStore);
        }
        else if ("print_forms_settings".equals(refName)) {
            // Forms are read alongside the diff, and updatePrintForms runs before the diff import.
            // Forms without a diff are ignored, and no version entry is recorded.
            XmlElement etmp = element.child("diff");
            XmlElement forms = element.child("forms");
            // If the diff is absent, nothing happens for print forms even when forms is present.
            if (etmp != null) {
                updatePrintForms(etmp, forms);
                importDiff(etmp, "print_forms_settings", PrintFormsSettings.class, referenceStore);
            }
        }
        else if ("general_agreement".equals(refName)) {
            // This book has no diff path; only a full refresh is handled.
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "general_agreement", GeneralAgreement.class);
                info.refs.set("general_agreement." + key, "");
            }
        }
        else if ("hcs_provider".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importRecords(etmp, "hcs_provider", HcsProvider.class, referenceStore);
            }
            // The entry is set from the "crc" attribute rather than "version", and it is written
            // even when no refresh child is present.
            info.refs.set("hcs_provider", element.attribute("crc"));
        }
        else throw new ServiceException(4, Messages.message("ServerRespError")); // <<< Странный справочник

        // Запоминания версии справочника
        referenceStore.put(set.getId(0), info);
        SinkerServer.logMessage("Обновлена информация о справочнике: " + refName);
    }
}
