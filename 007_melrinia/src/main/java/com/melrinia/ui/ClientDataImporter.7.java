package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.sinker.ActionResult;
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
import com.melrinia.sinker.core.ClientRef;
import com.melrinia.sinker.core.CommissionKind;
import com.melrinia.sinker.core.CommonCardTypesInfo;
import com.melrinia.sinker.core.CustomPrintForm;
import com.melrinia.sinker.core.DefAccountInfo;
import com.melrinia.sinker.core.DefBankInfo;
import com.melrinia.sinker.core.DefMailboxInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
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
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SWIFTInfo;
import com.melrinia.sinker.core.SalaryCardTypesInfo;
import com.melrinia.sinker.core.SalaryEmployeesInfo;
import com.melrinia.sinker.core.SalaryPaymentTypesInfo;
import com.melrinia.sinker.core.SalaryTransitAccountsInfo;
import com.melrinia.sinker.core.ServiceType;
import com.melrinia.sinker.core.StaffCardsInfo;
import com.melrinia.sinker.core.StaffInfo;
import com.melrinia.sinker.ServiceException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/*
 * Imports the reference directories (item lists, print forms, BIC and SWIFT tables)
 * into the data sessions and reports how many records were added, updated or deleted.
 */
public class ClientDataImporter {

    /**
     * Directory items are written here unless a method is given another session explicitly.
     */
    private DataSession dataStore; // Сессия с локальными данными
    /**
     * BIC, SWIFT and print form data are kept in this session.
     */
    private DataSession referenceStore; // Сессия для справочников
    private ResponseSink outbox;

    private void importItems(XmlElement response, String itemName, Class cl) throws Exception {
        importItems(response, itemName, cl, dataStore);
    }

    /**
     * Items are added to the cached store under the class name given in cl. createRef chooses the
     * object type from itemName, so the two arguments must describe the same kind.
     */
    private void importItems(XmlElement response, String itemName, Class cl, DataSession ds) throws Exception {
        CachedDataStore store = (CachedDataStore) ds;
        // The query and load mark apply only when the class name is already in the loaded set.
        if (store.loadedClasses().contains(cl.getName())) {
            store.addQuery(new ObjectQuery(cl, null));
            store.markLoaded(cl.getName());
        }
        store.startClass(cl.getName());
        // Only "item" children are read; other child elements are ignored.
        for (Enumeration e = response.children("item"); e.hasMoreElements(); ) {
            XmlElement item = (XmlElement) e.nextElement();
            ClientRef br = createRef(item, itemName);
            store.add(br);
        }
    }

    private void applyChanges(XmlElement response, String itemName, Class cl) throws ChainedException,
            IOException, ServiceException {
        applyChanges(response, itemName, cl, dataStore);
    }

    private void applyChanges(XmlElement response, String itemName, Class cl, DataSession ds)
            throws ChainedException, IOException, ServiceException {
        int added =
                0;
        int updated =
                0;
        int deleted =
                0;
        // удаляем удаленные из справочника
        for (Enumeration e = response.children("delete"); e.hasMoreElements(); ) {
            XmlElement item = (XmlElement) e.nextElement();
            deleteByExternalId(item, cl, ds);
            // The counter counts delete elements, not the rows actually removed. An id with no
            // stored match still increments it.
            deleted++;
        }
        // добавляем  новые в справочник
        for (Enumeration e = response.children("add"); e.hasMoreElements(); ) {
            XmlElement item = (XmlElement) e.nextElement();
            ClientRef br = createRef(item, itemName);
            ds.save(br);
            added++;
        }
        // заменяем существующие в справочнике
        for (Enumeration e = response.children("update"); e.hasMoreElements(); ) {
            XmlElement item = (XmlElement) e.nextElement();
            ClientRef br = createRef(item, itemName);
            ObjectSet os = ds.find(new ObjectQuery(cl, "externalId=={0}").setParameter(0,
                    br.getExternalId()));
            if (os.size() > 0) {
                ds.update(os.getId(0), br);
                updated++;
            }
        }
        // Example: two delete, three add and one unmatched update element log "Добавлено: 3,
        // обновлено: 0, удалено: 2".
        SinkerServer.logMessage("Добавлено: " + added + ", обновлено: " + updated
                + ", удалено: " + deleted);
    }

    private void importPrintForms(XmlElement response, XmlElement forms)
            throws ChainedException {
        // Удаляем формы, указанные в переданном списке
        Enumeration e = response.children("delete");
        List<Long> externalIds = new ArrayList<Long>();
        while (e.hasMoreElements()) {
            XmlElement deletedForm = (XmlElement) e.nextElement();
            // A delete element without an id attribute becomes external id 0. A non-numeric id
            // throws before anything is deleted.
            externalIds.add(Long.parseLong(deletedForm.attribute("id", "0")));
        }
        if (!externalIds.isEmpty()) {
            Long[] idArray = new Long[externalIds.size()];
            externalIds.toArray(idArray);
            // All settings named in the delete list are looked up in one IN query. Each one
            // removes the custom form named "custom_" plus the first element of its content.
            ObjectQuery settingQry = new ObjectQuery(PrintFormsSettings.class, "externalId IN {0}", idArray);
            ObjectSet settingsFound = referenceStore.find(settingQry);
            Enumeration settingList = settingsFound.elements();
            while (settingList.hasMoreElements()) {
                PrintFormsSettings setting = (PrintFormsSettings) settingList.nextElement();
                ObjectQuery formQry = new ObjectQuery(CustomPrintForm.class, "entityName=={0}");
                formQry.setParameter(0, "custom_" + setting.content[0]);
                referenceStore.delete(formQry);
            }
            // The report cache is cleared only when at least one delete id was given, so cached
            // reports do not keep using removed forms.
            ReportCache.clearReportCache();
        }
        if (forms != null) {
            e =
                    forms.childElements();
            while (e.hasMoreElements()) {
                XmlElement item = (XmlElement) e.nextElement();
                CustomPrintForm content;
                // Регистрируем полученные шаблоны
                content = new CustomPrintForm();
                content.entityName = item.attribute("name");
                // Form data arrives Base64-encoded in the element text and is stored decoded.
                content.printData = Base64Encoder.decode(item.text());
                // An "update" form replaces the first stored form with the same name. Any other
                // action inserts a new form, so repeating an insert creates duplicates.
                if ("update".equals(item.action())) {
                    ObjectQuery qry =
                            new ObjectQuery(CustomPrintForm.class, "entityName=={0}").setParameter(0,
                                    content.entityName);
                    ObjectSet os =
                            referenceStore.find(qry);
                    referenceStore.update(os.getId(0), content);
                } else {
                    referenceStore.save(content);
                }
            }
            // The cache is cleared again after registering forms, even when the forms element had
            // no children.
            ReportCache.clearReportCache();
        }
    }

    /**
     * Maps a directory name to a new empty record and fills it from the item's key/value text. An
     * unknown name fails with service error 4 before anything is parsed.
     */
    private ClientRef createRef(XmlElement item, String itemName) throws IOException, ServiceException {
        ClientRef br;
        switch (itemName) {
            case "recipients":
                br = new RcptInfo();
                break;
            case "salary_employees":
                br = new SalaryEmployeesInfo();
                break;
            case "salary_transit_accounts":
                br = new SalaryTransitAccountsInfo();
                break;
            case "salary_payment_types":
                br = new SalaryPaymentTypesInfo();
                break;
            case "salary_card_types":
                br = new SalaryCardTypesInfo();
                break;
            case "common_card_types":
                br = new CommonCardTypesInfo();
                break;
            case "branches":
                br = new BranchInfo();
                break;
            case "card_types_currency":
                br = new CardTypesCurrencyInfo();
                break;
            case "beneficiaries":
                br = new BenInfo();
                break;
            case "default_banks":
                br = new DefBankInfo();
                break;
            case "default_accounts":
                br = new DefAccountInfo();
                break;
            case "default_mailboxes":
                br = new DefMailboxInfo();
                break;
            case "staff":
                br = new StaffInfo();
                break;
            case "staff_cards":
                br = new StaffCardsInfo();
                break;
            case "budget":
                br = new BudgetInfo();
                break;
            case "budget_accounts":
                br = new BudgetAccountsInfo();
                break;
            case "budget_item":
                br = new BudgetItemInfo();
                break;
            case "budget_codes_ref":
                br = new BudgetCodesRefInfo();
                break;
            case "budget_codes_sections":
                br = new BudgetCodeSectionInfo();
                break;
            case "mailboxes":
                br = new MailboxInfo();
                break;
            case "payment_delivery_order":
                br = new PaymentDeliveryOrderInfo();
                break;
            case "payment_types":
                br = new PaymentType();
                break;
            case "banks_details_history":
                br = new BanksDetailsHistory();
                break;
            case "ext_accounts":
                br = new ExtAccountsInfo();
                break;
            case "accept_rule":
                br = new AcceptRuleInfo();
                break;
            case "accept_rule_clauses":
                br = new AcceptRuleClausesInfo();
                break;
            case "accept_limits":
                br = new AcceptLimitsInfo();
                break;
            case "accept_criteria":
                br = new AcceptCriteriaInfo();
                break;
            case "accept_criteria_acceptors":
                br = new AcceptCriteriaAcceptorsInfo();
                break;
            case "rcpt_control_list":
                br = new RcptControlListInfo();
                break;
            case "rcpt_control_list_recipients":
                br = new RcptControlListRecipientsInfo();
                break;
            case "rcpt_control_list_banks":
                br = new RcptControlListBanksInfo();
                break;
            case "rcpt_charge_accounts":
                br = new RcptChargeAccountsInfo();
                break;
            case "rate_kind":
                br = new RateKind();
                break;
            case "commission_kind":
                br = new CommissionKind();
                break;
            case "cash_report_type":
                br = new CashReportType();
                break;
            case "service_type":
                br = new ServiceType();
                break;
            case "print_forms_settings":
                br = new PrintFormsSettings();
                break;
            case "general_agreement":
                br = new GeneralAgreement();
                break;
            case "hcs_provider":
                br = new HcsProvider();
                break;
            default:
                throw new ServiceException(4, Messages.getString("ServerRespError"));
        }
        // Item text is converted to bytes as Cp1251 before being parsed as key/value content, so
        // it must arrive in that encoding. Text that does not fit becomes replacement bytes.
        KeyValueContent rs = new KeyValueContent(
                new ByteArrayInputStream(item.text().getBytes("Cp1251")), null);
        // Budget items carry their external id under key "10"; every other kind uses "id". Both
        // values must be decimal longs, and a missing or non-numeric value throws
        // NumberFormatException.
        if ("budget_item".equals(itemName)) {
            br.setExternalId(Long.parseLong((String) rs.getValue("10")));
        } else {
            br.setExternalId(Long.parseLong((String) rs.getValue("id")));
        }
        // The version is required for every item kind and must parse as an int.
        br.setVersion(Integer.parseInt((String) rs.getValue("version")));
        br.fromDefaultContntent(rs);
        return br;
    }

    /**
     * Удаление объекта по внешнему идентификатору
     *
     * @param del Элемент с информацией об удаляемом объекте
     * @param cls Класс удаляемого объекта
     * @param ds  Сессия, из которой удаляется объект
     */
    private void deleteByExternalId(XmlElement del, Class cls, DataSession ds) throws ChainedException {
        String externalId =
                del.attribute("id", "0");
        // The id attribute defaults to "0" and must parse as a long. Every object of the class
        // with that externalId is deleted.
        ds.delete(new ObjectQuery(cls, "externalId=={0}").setParameter(0, new Long(externalId)));
    }

    /**
     * Applies a BIC directory diff to the reference session. Only a "diff" action is accepted; any
     * other action fails with service error 4 after the start message has already been pushed.
     */
    private void updateBic(XmlElement updBicXml) throws Exception {
        SinkerServer.logMessage("Обновление справочника БИКов");
        outbox.push(ActionResult.ok("RESPUpdBic", Messages.getString("RefreshBICRef")));
        if ("diff".equals(updBicXml.action())) {
            for (Enumeration e = updBicXml.children(); e.hasMoreElements(); ) {
                XmlElement r = (XmlElement) e.nextElement();
                if ("delete".equals(r.action())) {
                    // Deletion is keyed by the element text used as the BIC, not by an id
                    // attribute.
                    referenceStore.delete(new ObjectQuery(RussianSWIFTInfo.class, "bic=={0}").setParameter(0, r.text()));
                    SinkerServer.logMessage("Удален " + r.text());
                } else if ("update".equals(r.action()) || "add".equals(r.action())) {
                    String s = r.text();
                    // Empty or missing text is skipped without error.
                    if (s != null && !s.isEmpty()) {
                        RussianSWIFTInfo swi = parseRussianSwift(s);
                        ObjectSet os = referenceStore.find(
                                new ObjectQuery(RussianSWIFTInfo.class, "bic=={0}").setParameter(0, swi.bic));
                        if (os.size() != 0) {
                            referenceStore.update(os.getId(0), swi);
                            SinkerServer.logMessage("Обновлен " + swi);
                        } else {
                            referenceStore.save(swi);
                            SinkerServer.logMessage("Вставлен " + swi);
                        }
                    }
                } else {
                    throw new ServiceException(4,
                            Messages.getString("ServerRespError"));
                }
            }
            outbox.push(ActionResult.fail("RESPUpdBic", "OK", "OK"));
        } else {
            throw new ServiceException(4, Messages.getString("ServerRespError"));
        }
    }

    private RussianSWIFTInfo parseRussianSwift(String bic) throws IOException {
        RussianSWIFTInfo swi;
        BufferedReader Rdr =
                new BufferedReader(new StringReader(bic));
        // The first line of the record is read and discarded; the fields then come in a fixed
        // order: account, BIC, city, delivery, name. Reordering these reads shifts every field.
        Rdr.readLine();
        swi = new RussianSWIFTInfo();
        String account = Rdr.readLine();
        // An empty line is stored as null rather than as an empty string. A record shorter than
        // six lines gives a null line here, and length() then throws.
        swi.account = account.length() == 0 ? null : account;
        String bicRS = Rdr.readLine();
        swi.bic = bicRS.length() == 0 ? null : bicRS;
        String city = Rdr.readLine();
        swi.city = city.length() == 0 ? null : city;
        String delivery = Rdr.readLine();
        swi.delivery = delivery.length() == 0 ? null : delivery;
        String name = Rdr.readLine();
        swi.name = name.length() == 0 ? null : name;
        return swi;
    }

    /**
     * Same diff handling as updateBic, applied to SWIFT records. Records are matched by their bic
     * field.
     */
    private void updateSwift(XmlElement updSwiftXml) throws Exception {
        SinkerServer.logMessage("Обновление справочника SWIFT");
        outbox.push(ActionResult.ok("RESPUpdSwift", Messages.getString("RefreshSwiftRef")));
        if ("diff".equals(updSwiftXml.action())) {
            for (Enumeration e = updSwiftXml.children(); e.hasMoreElements(); ) {
                XmlElement r = (XmlElement) e.nextElement();
                if ("delete".equals(r.action())) {
                    referenceStore.delete(new ObjectQuery(SWIFTInfo.class, "bic=={0}").setParameter(0, r.text()));
                    SinkerServer.logMessage("Удален " + r.text());
                } else if ("update".equals(r.action()) || "add".equals(r.action())) {
                    String s = r.text();
                    if (s != null && !s.isEmpty()) {
                        // operating with non-null content
                        SWIFTInfo swi = parseSwift(s);
                        ObjectSet os = referenceStore.find(new ObjectQuery(SWIFTInfo.class, "bic=={0}")
                                .setParameter(0, swi.bic));
                        if (os.size() != 0) {
                            referenceStore.update(os.getId(0), swi);
                            SinkerServer.logMessage("Обновлен " + swi);
                        } else {
                            referenceStore.save(swi);
                            SinkerServer.logMessage("Вставлен " + swi);
                        }
                    }
                } else {
                    // An unexpected action aborts the rest of the diff. Earlier children stay
                    // applied.
                    throw new ServiceException(4,
                            Messages.getString("ServerRespError"));
                }
            }
            outbox.push(ActionResult.fail("RESPUpdSwift", "OK", "OK"));
        } else {
            throw new ServiceException(4, Messages.getString("ServerRespError"));
        }
    }
}
