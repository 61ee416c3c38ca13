/*
 * Upgrades a client object database from an older storage layout to the current one, and
 * separately upgrades the shared store through upgradeSchemas. upgradeDatabase opens the session
 * and runs a fixed chain of steps: certificate statuses, client info, directories, sync info, core
 * schemas, then account, payroll, letter, recall, content, currency, attachment and resource
 * conversions. It ends with a shrink and always closes the session. Most steps are gated on the
 * client type or on the endStore version string. Legacy per-class tables are rewritten as generic
 * Reference rows named after a table, and schemaTables supplies those names.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.TrimmedRecordView;
import com.melrinia.ui.AppContext2;
import com.melrinia.ui.TransportEngine;
import com.melrinia.ui.Base64Encoder;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.core.Acc2StructPay;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.AquiringOperation;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.BenInfo;
import com.melrinia.sinker.core.BudgetCodesInfo;
import com.melrinia.sinker.core.BudgetCodesRefInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.CCAccountOperation;
import com.melrinia.sinker.core.CCAccountSaldo;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientRef;
import com.melrinia.sinker.core.ClientRefsRegistry;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.CommonRef;
import com.melrinia.sinker.core.CountryInfo;
import com.melrinia.sinker.core.CreditGraph;
import com.melrinia.sinker.core.CreditIndebtedness;
import com.melrinia.sinker.core.CreditInfo;
import com.melrinia.sinker.core.CreditOperation;
import com.melrinia.sinker.core.CreditRateHist;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.DefAccountInfo;
import com.melrinia.sinker.core.DefBankInfo;
import com.melrinia.sinker.core.DepositAccounts;
import com.melrinia.sinker.core.DepositOperTypes;
import com.melrinia.sinker.core.DepositOperation;
import com.melrinia.sinker.core.DepositRateHist;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.EmplCardsInfo;
import com.melrinia.sinker.core.EquaringOperation;
import com.melrinia.sinker.core.MiniStatement;
import com.melrinia.sinker.core.OperationsInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.PositionInfo;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.Reference;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.SWIFTInfo;
import com.melrinia.sinker.core.SksAmountInfo;
import com.melrinia.sinker.core.SksInfo;
import com.melrinia.sinker.core.SksOperation;
import com.melrinia.sinker.core.SksSaldo;
import com.melrinia.sinker.core.StaffCardsInfo;
import com.melrinia.sinker.core.StaffInfo;
import com.melrinia.sinker.core.StructPay;
import com.melrinia.sinker.core.StructPayRefs;
import com.melrinia.sinker.core.StructPayVersions;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.core.TerminalsInfo;
import com.melrinia.sinker.core.TrustedRecipientsInfo;
import com.melrinia.sinker.core.UARate;
import com.melrinia.sinker.core.UaRcptInfo;
import com.melrinia.sinker.core.UkrainSWIFTInfo;
import com.melrinia.sinker.core.iBankBIC;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Обновление структуры БД (объектных коллекций и индексов в них) со старой версии на новую

public final class DatabaseUpgrader {
    // Список соответствий классов и имен таблиц.
    private static Hashtable schemaTables = new Hashtable();

    static {
        // Maps each legacy class to its Reference table name. Most entries are a single String.
        // The two String[] entries hold three names, and convertDirectories picks one by client
        // type: index 0 for type "0", index 1 for type "1" and index 2 for type "5". Any other
        // client type leaves the table name null for these classes.
        schemaTables.put(BenInfo.class, new String[]{"beneficiaries",
                "pbeneficiaries", "mbeneficiaries"});
        // Plain String entries are used as the table name whatever the client type is.
        schemaTables.put(BudgetCodesInfo.class, "budget_codes");
        schemaTables.put(BudgetCodesRefInfo.class, "budget_codes_ref");
        schemaTables.put(BudgetInfo.class, "budget");
        schemaTables.put(BudgetItemInfo.class, "budget_item");
        schemaTables.put(CountryInfo.class, "country");
        schemaTables.put(CreditGraph.class, "credit_graph");
        schemaTables.put(CreditIndebtedness.class, "credit_indebtedness");
        schemaTables.put(CreditInfo.class, "credits");
        schemaTables.put(CreditRateHist.class, "credit_rate_hist");
        schemaTables.put(CurrencyInfo.class, "currency");
        schemaTables.put(DefAccountInfo.class, "default_accounts");
        schemaTables.put(SksAmountInfo.class, "sks_amount");
        schemaTables.put(DefBankInfo.class, "default_banks");
        schemaTables.put(DepositAccounts.class, "deposit_accounts");
        schemaTables.put(DepositOperTypes.class, "deposit_oper_types");
        schemaTables.put(DepositRateHist.class, "deposit_rate_hist");
        schemaTables.put(EmplCardsInfo.class, "empl_cards");
        schemaTables.put(OperationsInfo.class, "operation_types");
        schemaTables.put(PositionInfo.class, "position");
        schemaTables.put(SksInfo.class, "sks");
        schemaTables.put(StaffCardsInfo.class, "staff_cards");
        schemaTables.put(StaffInfo.class, "staff");
        schemaTables.put(SWIFTInfo.class, "swift");
        schemaTables.put(TerminalsInfo.class, "terminals");
        schemaTables.put(UaRcptInfo.class, new String[]{"ua_recipients",
                "ua_precipients", "ua_mrecipients"});
        schemaTables.put(TrustedRecipientsInfo.class, "trusted_recipients");
        schemaTables.put(UkrainSWIFTInfo.class, "ua_swift");
    }

    // Конструктор - ничего не делает
    private DatabaseUpgrader() {
    }

    // Собственно обновление
    public static void upgradeDatabase(DatabaseSession db, String dbName,
                                       String endStore, DatabaseConnection dateDb) throws DocSyncException {
        // The try/finally closes the session and writes the closing log line even when a step
        // throws DocSyncException. The exception still reaches the caller, and shrink is skipped
        // in that case.
        try {
            // initCertificateStatuses needs the session open, so open must come first.
            db.open();
            initCertificateStatuses(db); // инициализация статусов сертификатов
            // The Reference schema must exist before convertClientInfo and
            // convertReferencesForVersion, because both insert Reference rows.
            ensureSchema(Reference.class, db);
            // конвертация
            convertClientInfo(db, endStore);
            // The client type is read only after convertClientInfo has run, and it is passed on so
            // that directory conversion and the early exit below agree on it.
            String cltId = Handler.getClientType(db);
            convertReferencesForVersion(db, cltId, endStore);

            // dbName is passed as the client id that a rebuilt ClientSyncInfo will carry.
            ensureClientSync(db, dbName);

            // A type "5" store stops here, after the sync check. The finally block still closes
            // it, but none of the later conversions or the shrink run for it.
            if (cltId.equals("5")) {
                return;
            } else {
                Handler.writeLog("Обновление: " + dbName + ".odb");
                // Creates the schemas for signing, structured payments, card and deposit
                // operations and similar types if they are absent. ensureSchema skips existing
                // ones, so a rerun is harmless.
                createCoreSchemas(db);

                Handler.writeLog("Поиск поврежденных операций: " + dbName
                        + ".odb");
                // Corrupted operations are deleted before updateAccountOpenDates. As a result,
                // saldo days that only those operations covered are also treated as having no
                // operation and get deleted there.
                removeAccountOperations(db);
                Handler.writeLog("Конвертация: " + dbName + ".odb");
            }
            // Sets opening data on accounts that lack it and pads 13-slot pay sheets to 14 slots.
            // Both steps skip records that are already converted.
            updateAccountOpenDates(db);
            markPayrollSheets(db);

            // Letter conversion takes the store's own name, which becomes the owner of letters
            // marked OWN=B.
            convertLetters(db, dbName, endStore);
            convertRecalls(db);

            // Runs after the letter and recall rewrites, so those documents already carry their
            // new default content when it checks xcont.
            fillMissingDefaultContent(db, endStore);

            // dateDb is the store searched for the bank branch row that enables the currency
            // document conversion.
            convertCurrencyDocuments(db, dateDb, endStore);

            AttachmentMigrator.migrateAttachments(db, endStore);

            DocumentMigration.upgradeResources(db, endStore);

            Handler.writeLog("shrink: begin");
            // Shrink runs last so that the space freed by every earlier delete and rewrite is
            // reclaimed in one pass.
            db.shrink();
            Handler.writeLog("shrink: end");
        } finally {
            db.close();
            Handler.writeLog("Закрытие: " + dbName + ".odb");
        }
    }

    // Добавление поля 'xcont' для документов, не имеющих такового
    private static void fillMissingDefaultContent(DatabaseSession db,
                                                  String endStore) throws DocSyncException {

        int st = endStore.lastIndexOf('.');
        int st_number = Integer.parseInt(endStore.substring(4, st))
                * 10000 + Integer.parseInt(endStore.substring(st + 1));
        if (st_number < 192000) {
            // Every PersistentDocument is loaded. Only those whose xcont is null are touched.
            SortableObjectSet so = db.query(new ObjectQuery(
                    PersistentDocument.class, null));
            for (int i = 0; i < so.size(); i++) {
                PersistentDocument doc = (PersistentDocument) so.getObject(i);
                if (doc.xcont == null) {
                    // The return value is discarded, so this call matters only for the state it
                    // leaves on doc. The update below persists that state.
                    doc.getDefaultCont();
                    db.update(so.getKey(i), doc);
                }
            }
        }
    }

    // Конвертация прав в ClientInfo, создание справочников из ClientInfo
    private static void convertClientInfo(DatabaseSession sod,
                                           String verStore) throws DocSyncException {
        if (Integer.parseInt(verStore.substring(4, verStore.lastIndexOf('.'))) * 10000
                + Integer.parseInt(verStore.substring(verStore.lastIndexOf('.') + 1)) < 200127) {
            Handler.writeLog("Конвертация прав в ClientInfo ...");
            SortableObjectSet sos = sod.query(new ObjectQuery(ClientInfo.class,
                    null));
            // Only the first ClientInfo row is read and written back, so the store is expected to
            // hold exactly one.
            ClientInfo ci = (ClientInfo) sos.getObject(0);
            XmlElement xml = new XmlElement();
            xml.setContent(ci.content);
            // Stores of type "1" keep their rights as they are. Every other type has the
            // ClientRights of each Employee, and the top-level ClientRights, normalized.
            if (!getClientType(xml).equals("1")) { // converting only legal
                // entity client
                Enumeration emp = xml.getChildren("Employee");
                while (emp.hasMoreElements()) {
                    normalizePermissions(((XmlElement) emp.nextElement())
                            .getChild("ClientRights"));
                }
                normalizePermissions(xml.getChild("ClientRights"));
                ci.content = xml.toString();
                // The rewritten XML text replaces the whole content string under the same key.
                sod.update(sos.getKey(0), ci);
            }
        }
        int st = verStore.lastIndexOf('.');
        int st_number = Integer.parseInt(verStore.substring(4, st));
        if (st_number > 18)
            return;
        Handler.writeLog("Конвертация ClientInfo, создание справочников ...");
        SortableObjectSet sos = sod.query(new ObjectQuery(ClientInfo.class,
                null));
        // The first ClientInfo is re-queried here, so any rights rewrite saved just above is
        // included.
        ClientInfo ci = (ClientInfo) sos.getObject(0);
        XmlElement xml = new XmlElement();
        xml.setContent(ci.content);
        String cltId = getClientType(xml);
        // The limits differ per branch: type "0" needs a major version below 17, while types "5"
        // and "1" need one below 19. A type "0" store at 17 or 18 matches none of them and reaches
        // the final else branch.
        if (cltId.equals("0") && st_number < 17) {
            // 0 client
            Object obj[] = new Object[30];
            obj[0] = xml.getChild("attr[@name=NAME]").getAttribute("val");
            obj[2] = xml.getChild("attr[@name=OKPO]").getAttribute("val");
            XmlElement temp = xml.getChild("attr[@name=RESIDENT]");
            if (temp != null)
                obj[17] = temp.getAttribute("val");
            // The row is inserted with external id "1" and no check for an existing clients row.
            addReference(sod, "clients", "1", obj);
            Handler.writeLog("Добавлен справочник 'clients'.");
        } else if (cltId.equals("5") && st_number < 19) {
            // 5 client
            if (sod.query(new ObjectQuery(Reference.class, "name==\"mclients\""))
                    .size() == 0) {
                Object obj[] = new Object[8];
                obj[1] = xml.getChild("attr[@name=NAME]")
                        .getAttribute("val");
                addReference(sod, "mclients", "1", obj);
                Handler.writeLog("Добавлен справочник 'mclients'.");
            }
        } else if (cltId.equals("1") && st_number < 19) {
            // 1 client
            Object obj[] = new Object[34];
            obj[1] = xml.getChild("attr[@name=LAST_NAME]")
                    .getAttribute("val");
            obj[2] = xml.getChild("attr[@name=FIRST_NAME]")
                    .getAttribute("val");
            obj[3] = xml.getChild("attr[@name=MIDDLE_NAME]").getAttribute(
                    "val");
            addReference(sod, "pclients", "1", obj);
            Handler.writeLog("Добавлен справочник 'pclients'.");
            // заполним справочник пластиковых карт
            Enumeration ccEnum = xml.getChildren("ClientCards");
            int index = 1;
            while (ccEnum.hasMoreElements()) {
                XmlElement child = (XmlElement) ccEnum.nextElement();
                Enumeration cardEnum = child.getChildren("Card");
                while (cardEnum.hasMoreElements()) {
                    XmlElement card = (XmlElement) cardEnum.nextElement();
                    Object objCard[] = new Object[16];
                    objCard[1] = card.getAttribute("NUMBER");
                    objCard[2] = card.getAttributeValue("TYPE");
                    objCard[3] = card.getAttributeValue("CUR");
                    // LIMIT and FREEZE_AMOUNT must be present and numeric. new BigDecimal throws
                    // NullPointerException on null and NumberFormatException on any other text.
                    objCard[10] = new BigDecimal(card
                            .getAttributeValue("LIMIT"));
                    objCard[11] = new BigDecimal(card
                            .getAttributeValue("FREEZE_AMOUNT"));
                    // AVAILABLE is optional. When it is null or empty, slot 15 stays null.
                    String sAvailable = card.getAttributeValue("AVAILABLE");
                    if (sAvailable != null && !"".equals(sAvailable))
                        objCard[15] = new BigDecimal(sAvailable);
                    addReference(sod, "card", String.valueOf(index++), objCard);
                    Handler.writeLog("Добавленна запись о карте с номером "
                            + objCard[1]);
                }
            }
            Handler.writeLog("Добавлен справочник карт");
        } else {
            // An unknown type returns before the completion message, so that message appears only
            // after a successful branch.
            Handler
                    .writeLog("Ошибка: неизвестный тип клиента.");
            return;
        }
        Handler.writeLog("Конвертация ClientInfo окончено.");
    }

    /**
     * Rewrites each child's perm attribute into a seven-character mask built from the old letters.
     * A "w" gives "wx" in positions 2 and 3 and "isd" in positions 5 to 7, otherwise "-x" and
     * "---". An "a" gives "a" in position 4, otherwise "-". For example, "rwa" becomes "rwxaisd"
     * and "r" becomes "r-x----". A null element is ignored, and children without perm are left as
     * they are.
     */
    private static void normalizePermissions(XmlElement rights) {
        if (rights == null)
            return;
        Enumeration pers = rights.getChildren();
        for (; pers.hasMoreElements();) {
            XmlElement perm = (XmlElement) pers.nextElement();
            String acs = perm.getAttributeValue("perm");
            if (acs != null) {
                StringBuilder nperm = new StringBuilder("r");
                nperm.append(acs.contains("w") ? "wx" : "-x");
                nperm.append(acs.contains("a") ? "a" : "-");
                nperm.append(acs.contains("w") ? "isd" : "---");
                perm.setAttribute("perm", nperm);
            }
        }// for pers

    }

    /**
     * Starts from "0", switches to "1" when a GENDER attribute exists, and lets the val of the
     * first TYPE attribute override both. For example, GENDER together with TYPE val "5" yields
     * "5".
     */
    private static String getClientType(XmlElement xml) {
        // computing the client type:
        String typeName = "0";
        if (xml.getChild("attr[@name=GENDER]") != null)
            typeName = "1";
        Enumeration tyE = xml.getChildren("attr[@name=TYPE]");
        if (tyE.hasMoreElements()) {
            XmlElement cltid = (XmlElement) tyE.nextElement();
            typeName = cltid.getAttributeValue("val");
        }
        return typeName;
    }

    /**
     * Inserts a new Reference with version -1, waitCommit false and permissions "ruid". The
     * caller's content array is stored as given, and okpo becomes the external id.
     */
    private static void addReference(DatabaseSession sod, String tableName,
                                      String okpo, Object content[]) throws DocSyncException {
        Reference rf = new Reference();
        rf.setName(tableName);
        rf.setVersion(-1);
        rf.setWaitCommit(false);
        rf.setExternalId(okpo);
        rf.xpermissions = "ruid";
        rf.content = content;
        sod.insert(rf);
    }

    private static void convertLetters(DatabaseSession db, String dbName,
                                        String endStore) throws DocSyncException {
        Handler.writeLog("Проверка писем");
        int st = endStore.lastIndexOf('.');
        int st_number = Integer.parseInt(endStore.substring(4, st)) * 10000
                + Integer.parseInt(endStore.substring(st + 1));
        if (st_number < 200000) {
            convertLetterOwnership(db, dbName);
            return;
        }
        SortableObjectSet sos = db.query(new ObjectQuery(
                PersistentDocument.class, "type==\"doc/letter\""));
        // The Bank elements of the client info are gathered once, so findIbankBic can look up a
        // BIC by bank name for each letter.
        ClientInfo ci_obj = (ClientInfo) db.query(new ObjectQuery(
                ClientInfo.class, null)).getObject(0);
        XmlElement uaRecipInfo = new XmlElement();
        uaRecipInfo.setContent(ci_obj.content);
        Enumeration ef = uaRecipInfo.getChildren("Bank");
        Vector<Object> vt = new Vector<Object>();
        while (ef.hasMoreElements()) {
            vt.add(ef.nextElement());
        }
        // With no letters there is nothing to rebuild.
        if (sos.size() == 0) {
            Handler.writeLog("Проверка отзывов завершена");
            return;
        }
        // Only the first letter is inspected. If its content is null or already longer than 7
        // slots, every letter is treated as converted, so the store is assumed to be in one layout
        // throughout.
        PersistentDocument doc = (PersistentDocument) sos.getObject(0);
        Object[] cont = doc.getContent();
        if (cont == null || cont.length > 7) {
            Handler.writeLog("Проверка писем завершена");
            return;
        }
        for (int i = 0; i < sos.size(); i++) {
            doc = (PersistentDocument) sos.getObject(i);
            cont = doc.getContent();
            // A letter with null content ends the whole method at that point. The letters after it
            // are not converted, and the final log line is not written.
            if (cont == null)
                return;
            Object[] newCont = new Object[10];
            // Slots 0 to 6 are copied one to one. A content array with fewer than seven slots
            // would throw ArrayIndexOutOfBoundsException here.
            for (int j = 0; j < 7; j++) {
                newCont[j] = cont[j];
            }
            Object buf[] = new Object[1];
            Object buf1[] = new Object[3];
            // For OWN=B the owner is this store's name and the flag is "0". Otherwise the owner is
            // the IBANK BIC found for the bank name in slot 4, with flag "1". The third element is
            // the R attribute, or "0" when it is absent.
            String sOwn = doc.getAttribule("OWN");
            if (sOwn != null && sOwn.equals("B")) {
                buf1[0] = dbName;
                buf1[1] = "0";
            } else {
                buf1[0] = findIbankBic((String)newCont[4], vt);
                buf1[1] = "1";
            }
            buf1[2] = (doc.getAttribule("R") != null) ? doc
                    .getAttribule("R") : "0";
            buf[0] = buf1;
            newCont[7] = buf;
            // The A attribute holds serialized DefaultContent records one after another. Each
            // record is read from the same stream, and its ID names an Attachment object to load.
            String strAtts = doc.getAttribule("A");
            int count = 0;
            if (strAtts != null) {
                try {
                    ByteArrayInputStream is = new ByteArrayInputStream(strAtts
                            .getBytes());
                    Vector<Object> vec = new Vector<Object>();
                    DefaultContent dcont = new DefaultContent(is, null);
                    Vector<Long> readIds = new Vector<Long>();
                    // Reading stops at the first record that has no keys. Each record read adds
                    // one entry to vec and one id to readIds.
                    while (dcont.getNumKeys() > 0) {
                        // Each entry holds the file name, the attachment type, the size, the
                        // attachment bytes in Base64, and the attachment external id or "0".
                        Object tmp[] = new Object[5];
                        Long tmpId = new Long((String) dcont
                                .getFieldValue("ID"));
                        // Each referenced Attachment is inlined and encoded. The attachments
                        // are deleted only after every record has been read.
                        Attachment att = (Attachment) db.load(tmpId);
                        tmp[0] = dcont.getFieldValue("NAME");
                        tmp[1] = att.getType();
                        tmp[2] = dcont.getFieldValue("SIZE");
                        tmp[3] = Base64Encoder.encode(att.getBytes());
                        tmp[4] = (att.externalId != null) ? att.externalId
                                : "0";
                        vec.add(tmp);
                        dcont = new DefaultContent(is, null);
                        readIds.add(tmpId);
                        count++;
                    }
                    for (int k = 0; k < readIds.size(); k++) {
                        db.delete(readIds.get(k));
                    }
                    newCont[8] = vec.toArray();
                } catch (IOException exc) {
                    Handler.writeLog(exc);
                    exc.printStackTrace();
                    continue;
                }
            } else
                newCont[8] = new Object[0];
            // Slot 9 holds the number of attachments read as a string, and "0" when the A
            // attribute is absent.
            newCont[9] = String.valueOf(count);
            doc.setDefaultContent(DocumentTypes.toDefaultContent(newCont));
            db.update(sos.getKey(i), doc);
            Handler.writeLog("Обновлена информация о письме № " + newCont[1]);
        }
        Handler.writeLog("Проверка писем завершена");
    }

    /**
     * Walks the letters in three-month windows, from a fixed start month up to now. Each window is
     * queried, rewritten and, if it held any letters, followed by a shrink. Calendar months are
     * zero-based, so 10 in the call below is the eleventh month.
     */
    private static void convertLetterOwnership(DatabaseSession db,
                                                String dbName) throws DocSyncException {
        Calendar start = Calendar.getInstance();
        start.set(2003, 10, 1, 0, 0, 0);
        Date stop = new Date();
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy");
        while (start.getTime().before(stop)) {
            // reading letters in portions
            String condition = "type==\"doc/letter\" && (content.0>'"
                    + fmt.format(start.getTime())
                    + "' || xcont.0>'"
                    + fmt.format(start.getTime())
                    + "')";
            // start is advanced between the two halves of the condition, so the upper bound is
            // three months after the lower one, and the next loop pass starts from it.
            start.add(Calendar.MONTH, 3);
            condition = condition + " && (content.0<=\'"
                    + fmt.format(start.getTime()) + "\' || xcont.0<=\'"
                    + fmt.format(start.getTime()) + "\')";
            SortableObjectSet sos = db.query(new ObjectQuery(
                    PersistentDocument.class, condition));
            int size = sos.size();
            // will update only document that has OWN attr set to B
            for (int i = 0; i < size; i++) {
                PersistentDocument doc = (PersistentDocument) sos.getObject(i);
                // All fields except those beginning with "7." are copied to a fresh content. The
                // 7.* fields come back only for OWN=B letters, as the store name, "0" and the R
                // attribute or "0".
                DefaultContent cont = doc.getDefaultCont();
                DefaultContent newCont = new DefaultContent("");
                boolean modified = false;
                for (int j = 0; j < cont.getNumKeys(); j++) {
                    String fldName = cont.getKey(j);
                    if (!fldName.startsWith("7."))
                        newCont.set(fldName, cont.getValue(fldName));
                }// for j
                String sOwn = doc.getAttribule("OWN");
                if (sOwn != null && sOwn.equals("B")) {
                    newCont.set("7.0.0", dbName);
                    newCont.set("7.0.1", "0");
                    newCont.set("7.0.2", (doc.getAttribule("R") != null) ? doc
                            .getAttribule("R") : "0");
                    modified = true;

                }
                // Letters that are not OWN=B are never written back, so their stored content, old
                // 7.* fields included, stays unchanged.
                if (modified) {
                    doc.setDefaultContent(newCont);
                    db.update(sos.getKey(i), doc);
                    Handler.writeLog("Обновлена информация о письме № "
                            + newCont.getValue("1"));
                }
            }// for i
            // pack the database once per three months
            if (size > 0)
                db.shrink();

        }// while
    }

    /**
     * Scans each Bank element for an attr whose NAME is "NAME" or "NAME_LATIN" and whose VAL
     * equals the given name. It then returns the CODE of the first BIC with TYPE "IBANK". On the
     * last Bank the VAL test is bypassed, so that bank's IBANK code is returned whenever it has
     * such an attr. null is returned only if nothing qualifies.
     */
    private static String findIbankBic(String name, Vector<Object> uaRecipInfo) {
        for (int i = 0; i < uaRecipInfo.size(); i++) {
            XmlElement element = (XmlElement) uaRecipInfo.get(i);
            Enumeration list = element.getChildren("attr");
            for (; list.hasMoreElements();) {
                XmlElement attr = (XmlElement) list.nextElement();
                if ((attr.getAttributeValue("NAME").equals("NAME") || attr
                        .getAttributeValue("NAME").equals("NAME_LATIN"))
                        && (attr.getAttributeValue("VAL").equals(name) || i == uaRecipInfo
                        .size() - 1)) {
                    Enumeration bicElements = element.getChildren("BIC");
                    while (bicElements.hasMoreElements()) {
                        XmlElement bicElement = (XmlElement) bicElements.nextElement();
                        if (bicElement.getAttributeValue("TYPE").equals("IBANK")) {
                            return bicElement.getAttributeValue("CODE");
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Like convertLetters, the first recall decides the layout: null content or more than 6 slots
     * means the store is treated as converted. Otherwise each recall grows from 6 to 7 slots, and
     * slot 6 holds one re-serialized attachment entry.
     */
    private static void convertRecalls(DatabaseSession db) throws DocSyncException {
        Handler.writeLog("Проверка отзывов");
        SortableObjectSet recalls = db.query(new ObjectQuery(PersistentDocument.class,
                "type==\"doc/recall\""));
        if (recalls.size() == 0) {
            Handler.writeLog("Проверка отзывов завершена");
            return;
        }
        PersistentDocument doc = (PersistentDocument) recalls.getObject(0);
        Object[] cont = doc.getContent();
        if (cont == null || cont.length > 6) {
            Handler.writeLog("Проверка отзывов завершена");
            return;
        }
        Object tn = null;
        try {
            // The transport is initialised from the offline configuration resource and connected
            // before the loop. Any failure is only logged, and the conversion goes on.
            InputStream stream = AppContext2
                    .openResourceStream("rc/transport-offline.xml");
            TransportEngine transport = TransportEngine.initialize(parseClientXml(stream));
            transport.connectAll();
        } catch (Exception ex) {
            Handler.writeLog(ex.getMessage());
            ex.printStackTrace();
        }
        for (int j = 0; j < recalls.size(); j++) {
            doc = (PersistentDocument) recalls.getObject(j);
            cont = doc.getContent();
            // Null content ends the method here too, leaving the recalls after it unconverted.
            if (cont == null)
                return;
            // Slots 0 to 5 are copied, so a content array shorter than six slots would throw
            // ArrayIndexOutOfBoundsException.
            Object[] newCont = new Object[7];
            for (int i = 0; i < 6; i++) {
                newCont[i] = cont[i];
            }
            String strAtts = doc.getAttribule("A");

            // A recall without an A attribute is logged and left in its old layout.
            if (strAtts == null) {
                Handler.writeLog("Не найден аттач для  об отзыва № " + newCont[1]);
                Handler.writeLog("Отвыз не был обработан.");
            } else {
                try {
                    ByteArrayInputStream attrStream = new ByteArrayInputStream(
                            strAtts.getBytes());
                    DefaultContent dcont = new DefaultContent(attrStream, null);
                    Object attInfo[] = new Object[5];
                    Long attId = new Long((String) dcont
                            .getFieldValue("ID"));
                    Attachment att = (Attachment) db.load(attId);
                    // A recall whose slot 3 names "doc/letter" and whose external id is null or
                    // "0" is not converted. It is deleted, together with its attachment and every
                    // ReplicationStatus in state "insert" or "insert.sign" that points at it.
                    if (("doc/letter".equals(cont[3]))
                            && (doc.getExternalID() == null || "0".equals(doc
                            .getExternalID()))) {
                        // {0} and {1} are bound to "insert" and "insert.sign", so statuses in any
                        // other state are not matched.
                        SortableObjectSet set = db.query(new ObjectQuery(ReplicationStatus.class,
                                "status=={0} || status=={1}", "insert", "insert.sign"));
                        for (int i1 = 0; i1 < set.size(); i1++) {
                            ReplicationStatus repStatus = (ReplicationStatus) set.getObject(i1);
                            if (repStatus.doc_id.equals(recalls.getKey(j))) {
                                db.delete(set.getKey(i1));
                            }
                        }
                        db.delete(recalls.getKey(j));
                        db.delete(attId);
                        Handler.writeLog("Удален отзыв № " + newCont[1]);
                        continue;
                    }

                    attInfo[0] = dcont.getFieldValue("NAME");
                    attInfo[1] = att.getType();
                    attInfo[2] = dcont.getFieldValue("SIZE");
                    // The attachment type selects a document definition. When none exists the
                    // recall is skipped, and both the recall and its attachment stay as they are.
                    XmlElement head = Handler.getDocDefenition(att.getType());
                    if (head == null) {
                        Handler.writeLog("Неизвестный документ типа "
                                + att.getType() + " с ID="
                                + dcont.getFieldValue("NAME"));
                        continue;
                    }
                    // The attachment bytes are parsed into a DefaultContent, applied to a Cp1251
                    // record view and serialized again. The result is stored in Base64 in slot 3
                    // of the attachment entry.
                    TrimmedRecordView lf = new TrimmedRecordView(head,
                            "Cp1251");
                    ByteArrayInputStream is = new ByteArrayInputStream(att
                            .getBytes());
                    DefaultContent dc = new DefaultContent(att.getType());
                    dc.parseFrom(is);
                    lf.applyContent(dc);
                    byte bytes[] = RecordSerializer.serialize(lf,
                            false);
                    attInfo[3] = Base64Encoder.encode(bytes);
                    attInfo[4] = (att.externalId != null) ? att.externalId : "0";
                    // The attachment is deleted before the recall is updated, because its content
                    // now lives inside the recall.
                    db.delete(attId);
                    Object atts[] = new Object[1];
                    atts[0] = attInfo;
                    newCont[6] = atts;
                } catch (IOException exc) {
                    Handler.writeLog(exc);
                    exc.printStackTrace();
                    continue;
                }

                // Not reached after an IOException, so such a recall stays in the old layout.
                doc.setDefaultContent(DocumentTypes.toDefaultContent(newCont));
                // The recall is stored under its original key with the 7-slot content.
                db.update(recalls.getKey(j), doc);
                Handler.writeLog("Обновлена информация об отзыве № "
                        + newCont[1]);
            }
        }
        Handler.writeLog("Проверка отзывов завершена");
    }

    /**
     * Reads the stream as Cp1251 and parses it into an XmlElement. An XmlTypeException is rethrown
     * as an IOException that keeps only its message, so callers need to handle IOException alone.
     */
    private static XmlElement parseClientXml(InputStream is)
            throws IOException {
        XmlElement trans = new XmlElement();
        BufferedReader rdr = new BufferedReader(new InputStreamReader(is,
                "Cp1251"));
        try {
            trans.parse(rdr);
            trans.finish();
        } catch (XmlTypeException x) {
            throw new IOException(x.getMessage());
        }
        return trans;
    }

    /**
     * Handles only accounts whose openDate is null. For each one it picks the earliest saldo,
     * deletes every saldo whose day has no operation, and copies the earliest saldo's date and
     * incoming balances into the account. The earliest saldo is chosen before the delete check, so
     * it is used even when it is itself deleted. Returns true if any account was updated.
     */
    private static boolean updateAccountOpenDates(DatabaseSession db)
            throws DocSyncException {
        Handler.writeLog("Проверка остатков");
        boolean ret = false;
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        SortableObjectSet sos = db.query(new ObjectQuery(
                AccountInfo.class, null));
        for (int i = 0, n = sos.size(); i < n; i++) {
            AccountInfo ai = (AccountInfo) sos.getObject(i);
            if (ai.openDate != null) {
                Handler.writeLog("Пропуск счета " + ai);
                continue;
            }
            ret = true;
            Handler.writeLog("Обработка счета " + ai);
            Long key = sos.getKey(i);
            int ai_id = ai.id;
            Hashtable dates = loadOperationDates(db, ai.id);
            AccountSaldo as = null;
            SortableObjectSet sos2 = db.query(new ObjectQuery(
                    AccountSaldo.class, "accountId=={0}", new Object[]{new Integer(ai_id)}));
            for (int j = 0, m = sos2.size(); j < m; j++) {
                AccountSaldo saldo = (AccountSaldo) sos2.getObject(j);
                // The earliest saldo is tracked over all saldos, including those deleted just
                // below. For example, with saldos on days A and B and operations only on day B,
                // day A becomes the open date and its saldo is still deleted.
                if (as == null || saldo.date.before(as.date))
                    as = saldo;
                // Saldo dates are compared as dd.MM.yyyy strings against the keys of the
                // operation-date table.
                if (!dates.containsKey(df.format(saldo.date))) {
                    db.delete(sos2.getKey(j));
                    Handler.writeLog("Удален остаток " + saldo);
                }
            }
            // An account with no saldo at all opens at the current time with both opening balances
            // set to zero.
            ai.openDate = as == null ? new Date() : as.date;
            ai.openSaldo = as == null ? new BigDecimal(0.0D) : as.inSaldo;
            ai.openSaldoN = as == null ? new BigDecimal(0.0D) : as.saldoInN;
            db.update(key, ai);
            Handler.writeLog("Обновлена информация о счете " + ai);
        }
        Handler.writeLog("Проверка остатков завершена");
        return ret;
    }

    /**
     * The DateCollector is passed as the match argument of the query, and the method returns the
     * table it builds. The query's result set is discarded. updateAccountOpenDates looks up that
     * table by dd.MM.yyyy strings.
     */
    private static Hashtable loadOperationDates(DatabaseSession db, int accountId)
            throws DocSyncException {
        DateCollector dates = new DateCollector();
        db.query(new ObjectQuery(AccountOperation.class,
                "accountId=={0} && date match{1}",
                new Integer(accountId), dates));
        return dates.getDates();
    }

    /**
     * Only pay sheets with exactly 13 slots are padded to 14, so sheets already converted are
     * skipped on a rerun. Slot 13 is chosen from keywords in slot 7, checked in order, and the
     * first match wins: 0, 1, 2 or 3. A sheet that matches no keyword still gets slot 13 as null
     * and is saved and counted.
     */
    private static boolean markPayrollSheets(DatabaseSession db)
            throws DocSyncException {
        Handler.writeLog("Проверка зарплатных ведомостей");
        boolean ret = false;
        SortableObjectSet psSet = db.query(new ObjectQuery(PersistentDocument.class, "type==\"doc/pay_sheet\""));
        int cnt=0;
        for (int j = 0; j < psSet.size(); j++) {
            PersistentDocument psDoc = (PersistentDocument) psSet.getObject(j);
            Object[] cont = psDoc.getContent();
            if (cont == null) continue;
            if (cont.length != 13) continue;
            Object[] newCont = new Object[14];
            for (int i = 0; i < cont.length; i++) {
                newCont[i] = cont[i];
            }
            // Slot 7 is cast to String and searched with indexOf, so the keyword checks are
            // case-sensitive.
            String summType = (String)cont[7];
            //Проверка вхождения лексем
            if (summType.indexOf("команд")!=-1 || summType.indexOf("ряджен")!=-1) {
                //Это "Команди", значит это командировочная
                newCont[13] = new Long(0L);
            } else if (summType.indexOf("пополн")!=-1 || summType.indexOf("поповн")!=-1) {
                //Это "Поповнення" или "Пополнение", значит это карточный платеж
                newCont[13] = new Long(1L);
            } else if (summType.indexOf("платеж")!=-1) {
                //Это просто "Платеж", это карточный платеж
                newCont[13] = new Long(2L);
            } else if (summType.indexOf("Зараб")!=-1 || summType.indexOf("Зароб")!=-1) {
                //Скорее всего это зарплатные платежи
                newCont[13] = new Long(3L);
            }
            psDoc.setDefaultContent(DocumentTypes.toDefaultContent(newCont));
            db.update(psSet.getKey(j), psDoc);
            ++cnt;
            ret = true;
            Handler.writeLog("Для зарплатной ведомости с ID "+psDoc.getExternalID()+" и статусом "+psDoc.getStatus()+" в поле ONFLOW_TYPE_ID установлено значение "+newCont[13]);
        }
        Handler.writeLog("Обновлено зарплатных ведомостей: "+cnt);
        return ret;
    }

    /**
     * Deletes every AccountOperation whose date the CorruptedDateMatcher accepts, in one
     * deleteByQuery call.
     */
    private static void removeAccountOperations(DatabaseConnection cd)
            throws DocSyncException {
        cd.deleteByQuery(new ObjectQuery(AccountOperation.class,
                "date match{0}", new Object[]{new CorruptedDateMatcher()}));
    }

    // Инициализация статусов сертификатов
    private static void initCertificateStatuses(DatabaseSession client)
            throws DocSyncException {
        // сертификатам без статуса выставляется статус 2
        SortableObjectSet certs = client.query(new ObjectQuery(
                CertificateInfo.class, null));
        // Only certificates with a null statusKey are changed, to 2. Certificates that already
        // have a status keep it.
        for (int idx = 0; idx < certs.size(); idx++) {
            CertificateInfo cert = (CertificateInfo) certs.getObject(idx);
            if (cert.statusKey == null) {
                cert.statusKey = new Integer(2);
                client.update(certs.getKey(idx), cert);
            }
        }
    }

    // Функция конвертации справочников
    // params версия хранилища
    private static void convertDirectories(DatabaseSession dateDb,
                                            String endStore) throws DocSyncException {
        // For each legacy class whose schema exists, it repoints the replication statuses, copies
        // the rows into Reference rows under the chosen table name, and drops the schema.
        // Hashtable order is unspecified, so the order in which tables are processed is not fixed.
        Handler.writeLog("Преобразование справочников");
        Vector vecTables = dateDb.listSchemas();
        for (Enumeration keys = DatabaseUpgrader.schemaTables.keys(); keys
                .hasMoreElements();) {
            int count = 0;
            Hashtable inQues = new Hashtable();
            Class cls = (Class) keys.nextElement();
            if (!vecTables.contains(cls.getName()))
                continue;

            Handler.writeLog("Найдена схема " + cls.getName());
            Object obj = DatabaseUpgrader.schemaTables.get(cls);
            String tableName = null;
            if (obj instanceof String[]) {
                // The client type is read again for every array-mapped class. It must be "0", "1"
                // or "5", or tableName stays null.
                String clientType = Handler.getClientType(dateDb);
                if ("0".equals(clientType)) {
                    tableName = ((String[]) obj)[0];
                } else if ("1".equals(clientType)) {
                    tableName = ((String[]) obj)[1];
                } else if ("5".equals(clientType)) {
                    tableName = ((String[]) obj)[2];
                }
            } else {
                tableName = (String) obj;
            }

            // Statuses for this class are handled before the bulk copy. add and update entries
            // have their object deleted from the old schema and reinserted as a Reference, so the
            // bulk copy below no longer sees them and does not copy them a second time.
            if (vecTables.contains(ReplicationStatus.class.getName())) {
                // A doc_id carries its schema id, and only statuses whose id falls in this class's
                // schema are handled.
                int idxSchema = dateDb.getSchemaId(cls.getName());
                SortableObjectSet sos = dateDb.query(new ObjectQuery(ReplicationStatus.class, null));
                for (int j = 0, n = sos.size(); j < n; j++) {
                    ReplicationStatus status = (ReplicationStatus) sos.getObject(j);
                    if (idxSchema == dateDb.extractSchemaId(status.doc_id)) {
                        if (status.status.equals("add")
                                || status.status.equals("update")) {
                            ClientRef ref = (ClientRef) dateDb.load(status.doc_id);
                            dateDb.delete(status.doc_id);
                            status.doc_id = dateDb.insert(toReference(ref, tableName));
                            dateDb.update(sos.getKey(j), status);
                            count++;
                        } else if (status.status.startsWith("delete")) {
                            // A delete status needs an id in the Reference schema. An empty
                            // Reference is inserted only to obtain one and is removed at once. The
                            // table name is then appended, for example "delete" becomes
                            // "delete;currency".
                            status.doc_id = dateDb.insert(new Reference());
                            dateDb.delete(status.doc_id);
                            status.status += ";" + tableName;
                            dateDb.update(sos.getKey(j), status);
                        }
                    }
                }
            }

            SortableObjectSet sobjset = dateDb.query(new ObjectQuery(cls, null));
            for (int i = 0, n = sobjset.size(); i < n; i++) {
                Object cr = sobjset.getObject(i);
                Reference rf = null;
                // ClientRef rows keep their content array, and CommonRef rows are rebuilt field by
                // field. Any other object is ignored, and it disappears when the schema is
                // dropped.
                if (cr instanceof ClientRef) {
                    rf = toReference((ClientRef) cr, tableName);
                } else if (cr instanceof CommonRef) {
                    rf = commonRefToReference((CommonRef) cr, tableName);
                } else {
                    continue;
                }
                // Duplicates are detected by externalId within one table during the bulk copy.
                // Later rows with an id already seen are skipped, although count still includes
                // them.
                if (!inQues.containsKey(rf.externalId)) {
                    dateDb.insert(rf);
                    inQues.put(rf.externalId, "");
                } else {
                    Handler.writeLog("Найден дубликат в справочнике " + tableName
                            + " с externalId=" + rf.externalId);
                    Handler.writeLog("Запись с дубликатом пропущена");
                }
                count++;
            }
            Handler.writeLog("Преобразован справочник " + tableName
                    + " (количество статей: " + count + ")");
            inQues.clear();
            // удаление схемы
            dropSchema(cls, dateDb);
        }
        Handler.writeLog("Преобразование справочников завершено");
        // The duplicate sweep runs only for stores whose version starts with "2.0.16".
        if (endStore.startsWith("2.0.16")) {
            removeDuplicateReferences(dateDb);
        }
    }

    //Конвертация ссылочных таблиц для версии endStore
    private static void convertReferencesForVersion(
            DatabaseSession database, String cltId, String endStore)
            throws DocSyncException {
        // Directory conversion always runs. For "2.0.17" stores, security messages are cleared as
        // well, and type "5" stores get their mclients rows shifted, but only when slot 1 of the
        // first such row holds a Date.
        convertDirectories(database, endStore);
        if (endStore.startsWith("2.0.17")) {
            cleanSecurityMessages(database);
            String clientType = cltId;
            if ("5".equals(clientType)) {
                SortableObjectSet sos = database.query(new ObjectQuery(Reference.class, "name==\"mclients\""));
                if (sos.size() > 0 && ((Reference) sos.getObject(0)).content[1] instanceof Date) {
                    convertMclientsRows(database);
                }
            }
        }
    }

    //Удаляет все записи справочника сообщений безопасности
    private static void cleanSecurityMessages(DatabaseConnection dateDb) throws DocSyncException {
        // All keys are collected into the Vector before any delete is issued, and each deleted key
        // is then logged.
        Handler.writeLog("Очистка справочника сообщений безопасности");
        SortableObjectSet sos = dateDb.query(new ObjectQuery(Reference.class, "name==\"security_messages\""));
        Vector cacheToRemove = new Vector();
        for (int i = 0; i < sos.size(); i++) {
            cacheToRemove.add(sos.getKey(i));
        }
        Handler.writeLog("Найдено записей: " + cacheToRemove.size());
        for (int i = 0; i < cacheToRemove.size(); i++) {
            Long key = (Long) cacheToRemove.get(i);
            dateDb.delete(key);
            Handler.writeLog("Удалена запись с идентификатором: " + key.toString());
        }
        Handler.writeLog("Очистка справочника сообщений безопасности завершена");
    }

    //Преобразование справочника ЦФК: содержимое сдвигается на одну позицию,
    //в первую позицию записывается идентификатор клиента
    public static void convertMclientsRows(DatabaseConnection database) throws DocSyncException {
        // Rebuilds each mclients row with the same length. Slot j takes old slot j-1, the last old
        // slot is dropped, and slot 0 becomes the client id as a Long. For example, [a, b, c]
        // becomes [id, a, b]. name, externalId, version, waitCommit and xpermissions are copied
        // from the old row.
        Handler.writeLog("Преобразование справочника ЦФК");
        SortableObjectSet sos = database.query(new ObjectQuery(Reference.class, "name==\"mclients\""));
        //заполняем таблицу содержащую старые записи справочника
        Hashtable cacheStart = new Hashtable();
        // Rows are cached by key first, and the updates then run over this copy.
        for (int i = 0; i < sos.size(); i++) {
            cacheStart.put(sos.getKey(i), (Reference) sos.getObject(i));
        }
        int updatedCount = 0;
        for (Enumeration e = cacheStart.keys(); e.hasMoreElements();) {
            Long key = (Long) e.nextElement();
            Reference oldReference = (Reference) cacheStart.get(key);
            Reference currentReference = new Reference();
            currentReference.name = oldReference.name;
            currentReference.externalId = oldReference.externalId;
            currentReference.version = oldReference.version;
            currentReference.waitCommit = oldReference.waitCommit;
            currentReference.xpermissions = oldReference.xpermissions;
            currentReference.content = new Object[oldReference.content.length];
            for (int j = 1; j < oldReference.content.length; j++) {
                currentReference.content[j] = oldReference.content[j - 1];
            }
            currentReference.content[0] = new Long(Handler.getClientId(database));
            database.update(key, currentReference);
            updatedCount++;
        }
        Handler.writeLog("Обновлено записей: " + updatedCount);
        Handler.writeLog("Преобразование справочника ЦФК завершено");
    }

    //Удаление дубликатов в справочниках
    private static void removeDuplicateReferences(DatabaseConnection database) throws DocSyncException {
        // Two References are duplicates when they share a name and an externalId. The first one
        // met in query order is kept and every later one is deleted. Because string concatenation
        // turns null into "null", rows with a null externalId in the same table also count as
        // duplicates of each other.
        Handler.writeLog("Проверка справочников на дубликаты");
        SortableObjectSet all = database.query(new ObjectQuery(Reference.class, null));
        Hashtable exists = new Hashtable();
        Hashtable duplicates = new Hashtable();
        for (int i = 0; i < all.size(); i++) {
            Reference rf = (Reference) all.getObject(i);
            String s = "exrernalId=" + rf.externalId + ";name=" + rf.name;
            if (!exists.containsKey(s)) {
                exists.put(s, "");
            } else {
                Handler.writeLog("Найден дубликат с ключем: " + s);
                duplicates.put(all.getKey(i), s);
            }
        }
        Handler.writeLog("Найдено дубликатов: " + duplicates.size());
        int deletedCount = 0;
        for (Enumeration en = duplicates.keys() ; en.hasMoreElements();) {
            Long key = (Long) en.nextElement();
            database.delete(key);
            Handler.writeLog("Удален дубликат с ключем: " + duplicates.get(key));
            deletedCount++;
        }
        Handler.writeLog("Удалено дубликатов: " + deletedCount);
        Handler.writeLog("Проверка справочников на дубликаты завершена");
    }

    /**
     * The new Reference receives the ClientRef's content array itself, not a copy. externalId is
     * converted with String.valueOf, and xpermissions is left at the Reference default.
     */
    private static Reference toReference(ClientRef cltRef, String tblName) {
        Reference rf = new Reference();
        rf.name = tblName;
        rf.externalId = String.valueOf(cltRef.externalId);
        rf.version = cltRef.version;
        rf.waitCommit = cltRef.waitCommit;
        rf.content = cltRef.content;
        return rf;
    }

    /**
     * Lays out CommonRef fields as numbered content fields for the four known tables. A country
     * gets code, name, an explicit null in field 2, and the Latin name. Currency decimals are
     * converted to a string. Any other table name yields a Reference with empty content.
     */
    private static Reference commonRefToReference(CommonRef cRef, String tblName) {
        DefaultContent cont = new DefaultContent(null);

        if (tblName.equals("country")) {
            CountryInfo country = (CountryInfo) cRef;
            cont.add("0", country.code);
            cont.add("1", country.name);
            cont.add("2", null);
            cont.add("3", country.name_latin);
        } else if (tblName.equals("currency")) {
            CurrencyInfo currency = (CurrencyInfo) cRef;
            cont.add("0", currency.num_code);
            cont.add("1", currency.iso_code);
            cont.add("2", currency.name);
            cont.add("3", currency.nameV);
            cont.add("4", currency.nameR);
            cont.add("5", currency.nameP);
            cont.add("6", String.valueOf(currency.decimals));
            cont.add("7", currency.decimalsP);
            cont.add("8", currency.decimalsV);
            cont.add("9", currency.decimalsR);
        } else if (tblName.equals("swift")) {
            SWIFTInfo swift = (SWIFTInfo) cRef;
            cont.add("0", swift.bic);
            cont.add("1", swift.name);
            cont.add("2", swift.city);
            cont.add("3", swift.address);
            cont.add("4", swift.country_code);
        } else if (tblName.equals("ua_swift")) {
            UkrainSWIFTInfo swift = (UkrainSWIFTInfo) cRef;
            cont.add("0", swift.bic);
            cont.add("1", swift.name);
        }

        Reference rf = new Reference();
        rf.name = tblName;
        rf.externalId = cRef.getExternalId();
        rf.fromDefaultContent(cont);
        return rf;
    }

    /**
     * Each ensureSchema call checks the schema list first, so calling this on an already upgraded
     * store adds nothing.
     */
    public static void createCoreSchemas(DatabaseSession database)
            throws DocSyncException {
        ensureSchema(DocumentSign.class, database);
        ensureSchema(CertificateInfo.class, database);
        ensureSchema(DocSignNum.class, database);
        ensureSchema(DocLinks.class, database);
        ensureSchema(Profile.class, database);
        ensureSchema(StructPay.class, database);
        ensureSchema(Acc2StructPay.class, database);
        ensureSchema(StructPayVersions.class, database);
        ensureSchema(StructPayRefs.class, database);
        ensureSchema(ClientRefsRegistry.class, database);
        ensureSchema(EquaringOperation.class, database);
        ensureSchema(AquiringOperation.class, database);
        ensureSchema(CreditOperation.class, database);
        ensureSchema(DepositOperation.class, database);
        ensureSchema(MiniStatement.class, database);
        ensureSchema(SksOperation.class, database);
        ensureSchema(SksSaldo.class, database);
        ensureSchema(CCAccountSaldo.class, database);
        ensureSchema(CCAccountOperation.class, database);
    }

    /**
     * Upgrades the shared store. The rate, property and Reference schemas are ensured before any
     * conversion that inserts Reference rows. removeCardLimitCycles opens every client store, and
     * the shrink at the end reclaims the space left by dropped schemas and deleted rows.
     */
    public static void upgradeSchemas(DatabaseSession database, String verStore)
            throws DocSyncException {
        ensureSchema(UARate.class, database);
        ensureSchema(Rate.class, database);
        ensureSchema(SystemProperty.class, database);
        ensureSchema(Reference.class, database);

        convertDirectories(database, verStore);
        removeCardLimitCycles(database);
        fixCurrencyExternalIds(database);
        addDocumentStatuses(database);
        convertBankBranches(database);

        Handler.writeLog("shrink: begin");
        database.shrink();
        Handler.writeLog("shrink: end");
    }

    /**
     * исправление записей с повторяющимся externalId в справочнике валют:
     * повторам присваиваются новые externalId больше максимального
     */
    public static void fixCurrencyExternalIds(DatabaseConnection database)
            throws DocSyncException {
        // The first row with a given externalId keeps it, and later rows get consecutive ids above
        // the largest one kept. For example, ids 840, 978 and 840 end with the second 840
        // renumbered to 979.
        String currencyTableName = "currency";

        Handler.writeLog("Проверка справочника валют.");
        SortableObjectSet currencies = database.query(new ObjectQuery(Reference.class, "name=={0}", new Object[]{currencyTableName}));
        int count = currencies.size();
        Hashtable uniqueExternalIds = new Hashtable(count); // externalId->Reference
        Hashtable badReferencesKeys = new Hashtable(); // Long->Reference
        long maxExternalId = 0;

        for (int ix = 0; ix < count; ++ix) {
            Reference currencyRef = (Reference) currencies.getObject(ix);
            if (uniqueExternalIds.containsKey(currencyRef.externalId)) {
                Handler.writeLog("Найдена запись для исправления с externalId=" + currencyRef.externalId);
                badReferencesKeys.put(currencies.getKey(ix), currencyRef);
            } else {
                uniqueExternalIds.put(currencyRef.externalId, currencyRef);
                // Only first occurrences are parsed. Their externalId must be a decimal long, or
                // Long.parseLong throws NumberFormatException.
                long numericExternalId = Long.parseLong(currencyRef.externalId);
                if (maxExternalId < numericExternalId)
                    maxExternalId = numericExternalId;
            }
        }

        Handler.writeLog("Всего найдено записей для исправления: " + badReferencesKeys.size());

        if (badReferencesKeys.size() == 0) {
            return ;
        }

        // The renumbering follows Hashtable enumeration order, which is not the query order.
        for (Enumeration enKeys = badReferencesKeys.keys(); enKeys.hasMoreElements();) {
            Long key = (Long) enKeys.nextElement();
            Reference reference = (Reference) badReferencesKeys.get(key);
            maxExternalId++;
            Handler.writeLog("Для записи с externalId=" + reference.externalId + " определено новое значение " + maxExternalId);
            reference.externalId = String.valueOf(maxExternalId);
            database.update(key, reference);
        }

        Handler.writeLog("Справочник валют исправлен.");
    }

    /**
     * Adds the schema only if listSchemas lacks the class name. The log line is written just
     * before addSchema is called.
     */
    public static void ensureSchema(Class sch, DatabaseSession database)
            throws DocSyncException {
        Vector vecTables = database.listSchemas();
        if (vecTables.contains(sch.getName()))
            return;
        Handler.writeLog("Создана схема " + sch.getName());
        database.addSchema(sch);
        return;
    }

    /**
     * Removing a schema that is absent is a no-op, which lets convertDirectories and
     * convertBankBranches call this without checking first.
     */
    public static void dropSchema(Class sch, DatabaseSession database)
            throws DocSyncException {
        Vector<Object> vecTables = database.listSchemas();
        if (vecTables.contains(sch.getName())) {
            database.removeSchema(sch);
            Handler.writeLog("Удалена схема " + sch.getName());
        }
    }

    /**
     * The fixed status rows are inserted only when no doc_statuses row exists, and they are never
     * merged into a partial table. Each row holds a numeric id (also used as externalId), a code,
     * a six-hex-digit string, three localized names, a slot that is "", null or 2, an action code,
     * an action label and a trailing integer.
     */
    private static void addDocumentStatuses(DatabaseConnection database)
            throws DocSyncException {
        Handler.writeLog("Поиск справочника статусов");
        SortableObjectSet sos = database.query(new ObjectQuery(Reference.class,
                "name==\"doc_statuses\""));
        if (sos.size() == 0) {
            Handler.writeLog("Добавление справочника статусов");
            addDocumentStatus(new Object[]{new Integer(0), "NEW", "000000",
                    "Новый", "Новий", "New", "", "SAVE", "Сохранить",
                    new Integer(0)}, database);
            addDocumentStatus(new Object[]{new Integer(1), "ON_SIGN", "0000FF",
                    "Подписан", "Підписан", "Signed", "", "SIGN", "Подписать",
                    new Integer(1)}, database);
            addDocumentStatus(new Object[]{new Integer(2), "READY", "000080",
                    "Доставлен", "Доставлений", "Delivered", "", "REJECT",
                    "Отвергнуть", new Integer(4)}, database);
            addDocumentStatus(new Object[]{new Integer(3), "ON_EXECUTE",
                    "808000", "На обработке", "На обробці", "At processing",
                    "", "EXPORT",
                    "Экспортировать во внешнюю систему", new Integer(2)},
                    database);
            addDocumentStatus(new Object[]{new Integer(4), "ACCEPTED", "008080",
                    "На исполнении", "На виконанні", "At execution", "",
                    "EXPORT", "Экспортировать во внешнюю систему",
                    new Integer(2)}, database);
            addDocumentStatus(new Object[]{new Integer(5), "EXECUTED", "008000",
                    "Исполнен", "Виконано", "Executed", "", "EXECUTE",
                    "Исполнить", new Integer(3)}, database);
            addDocumentStatus(new Object[]{new Integer(6), "REJECTED", "FF0000",
                    "Отвергнут", "Відхилений", "Rejected", "", "REJECT",
                    "Отвергнуть", new Integer(4)}, database);
            addDocumentStatus(new Object[]{new Integer(7), "DELETED", "804000",
                    "Удален", "Вилучено", "Removed", null, "DELETE", "Удалить",
                    new Integer(5)}, database);
            addDocumentStatus(new Object[]{new Integer(11), "DELIVERED_TO_CLIENT", "000080",
                    "Доставлен клиенту", "Доставлений клієнту", "Delivered to client", "", "DELIVERED_TO_CLIENT",
                    "Доставлен клиенту", new Integer(12)}, database);
            addDocumentStatus(new Object[]{new Integer(12), "SUSPECT", "000080",
                    "Доставле", "Доставлений", "Delivered", new Integer(2), "REJECT",
                    "Отвергнуть", new Integer(4)}, database);
            addDocumentStatus(new Object[]{new Integer(2001), "PAYED", "008080",
                    "Оплачен", "Сплачений", "Paid", "", "EXPORT",
                    "Экспортировать во внешнюю систему", new Integer(2)}, database);
            addDocumentStatus(new Object[]{new Integer(2002), "WAIT_SIGN", "808000",
                    "Ожидающий подписей", "Очікуючий підписів", "Waiting for signatures", null, "SIGN_DELIVERY",
                    "Доставить подпись", new Integer(11)}, database);
            addDocumentStatus(new Object[]{new Integer(2005), "PARTLY_EXECUTED", "008000",
                    "Исполнен частично", "Виконаний частково", "Partly executed", null, "EXECUTE",
                    "Исполнить", new Integer(3)}, database);
            addDocumentStatus(new Object[]{new Integer(3000), "SAVE_COMMENT", "000000",
                    "SAVE_COMMENT", "SAVE_COMMENT", "SAVE_COMMENT", "", "SAVE_COMMENT",
                    "Сохранить комментарий к документу", new Integer(8)}, database);
            addDocumentStatus(new Object[]{new Integer(3001), "DELETE_COMMENT", "000000",
                    "DELETE_COMMENT", "DELETE_COMMENT", "DELETE_COMMENT", null, "DELETE_COMMENT",
                    "Удалить комментарий к документу", new Integer(9)}, database);
            addDocumentStatus(new Object[]{new Integer(9000), "NEW_LOCAL", "000000",
                    "Новый", "Новий", "New", null, "SAVE",
                    "Сохранить", new Integer(0)}, database);
            addDocumentStatus(new Object[]{new Integer(9001), "ON_SIGN_LOCAL", "0000FF",
                    "Подписан", "Підписаний", "Signed", "", "SIGN",
                    "Подписать", new Integer(1)}, database);
            addDocumentStatus(new Object[]{new Integer(9002), "DEL_LOCAL", "804000",
                    "Удален", "Вилучено", "Removed", "", "DELETE",
                    "Удалить", new Integer(5)}, database);
            Handler.writeLog("Справочник статусов добавлен");
        } else {
            Handler.writeLog("Справочник статусов добавлен ранее");
        }
    }

    /**
     * externalId is the string form of slot 0, so status 2001 gets externalId "2001". The array
     * itself becomes the row content.
     */
    private static void addDocumentStatus(Object[] status, DatabaseConnection database)
            throws DocSyncException {
        Reference rf = new Reference();
        rf.name = "doc_statuses";
        rf.externalId = String.valueOf(status[0]);
        rf.content = status;
        database.insert(rf);
        Handler.writeLog("Статус с идентификатором "
                + String.valueOf(status[0]) + " добавлен");
    }

    /**
     * Runs only while the iBankBIC schema exists. Rows are copied only into an empty bank_branches
     * table, but the schema is dropped in both cases, so the conversion happens at most once per
     * store.
     */
    private static void convertBankBranches(DatabaseSession database) throws DocSyncException {
        Handler.writeLog("Начало конвертации справочнка bank_branches");
        if (database.listSchemas().contains(iBankBIC.class.getName())) {
            SortableObjectSet sos = database.query(new ObjectQuery(
                    Reference.class, "name==\"bank_branches\""));
            if (sos.size() == 0) {
                sos = database.query(new ObjectQuery(iBankBIC.class, null));
                Handler.writeLog("BanksLoader: найдено банков - " + sos.size());
                Enumeration e = sos.enumerate();
                while (e.hasMoreElements()) {
                    iBankBIC bbic = (iBankBIC) e.nextElement();
                    Reference rf = new Reference();
                    rf.name = "bank_branches";
                    rf.externalId = bbic.branchId;
                    // The row holds the BIC in slot 0 and the branch id in slot 3, with empty
                    // strings elsewhere. The branch id is also the externalId.
                    rf.content = new Object[]{bbic.bic, "", "", bbic.branchId,
                            ""};
                    database.insert(rf);
                    Handler.writeLog("Банк с идентификатором " + bbic.branchId
                            + " добавлен в справочник");
                }
            } else {
                Handler.writeLog("Справочник уже заполнен");
            }
            dropSchema(iBankBIC.class, database);
        }
        Handler.writeLog("Окончание конвертации справочника bank_branches");
    }

    /**
     * Обработка справочника card_limit_available_cycles:
     * просмотр клиентских БД и удаление справочника из общей БД
     */
    public static void removeCardLimitCycles(DatabaseConnection iBank)
            throws DocSyncException {

        // Moves card_limit_available_cycles rows from the shared store into each client store,
        // keeping only cycle rows whose LIMIT_ID equals the externalId of one of that client's
        // card_limits rows. The shared rows are deleted only after every client store has been
        // processed.
        Handler.writeLog("Поиск справочника card_limit_available_cycles в iBank.odb");

        ObjectQuery query = new ObjectQuery(Reference.class, "name==\"card_limit_available_cycles\"");

        SortableObjectSet cycleRefs = iBank.query(query);
        int sz = cycleRefs.size();
        if (sz != 0) {
            Handler.writeLog("Перенос справочника из общей БД в клиентскую");
            for (String nameDatabase : Handler.getClientDbNameList()) {
                DatabaseSession db = ObjectDatabase.createDatabase(nameDatabase);
                // The client id is the store name without its last four characters, for example
                // "12345.odb" becomes "12345". It is used only in the log line.
                String clientId = nameDatabase.substring(0, nameDatabase.length() - 4);

                try {
                    // open sits inside the try, so close runs even if opening fails.
                    db.open();

                    // Собираем все записи card_limits
                    SortableObjectSet cardLimitRefs = db.query(new ObjectQuery(Reference.class, "name==\"card_limits\""));

                    // Сравниваем externalId записей card_limits с LIMIT_ID записей card_limit_available_cycles
                    for (int i = 0; i < cardLimitRefs.size(); i++) {
                        Reference cycleRef = (Reference) cardLimitRefs.getObject(i);
                        String limit_id = cycleRef.getExternalId();

                        // The inner loop walks the cycle rows and copies each one whose LIMIT_ID
                        // matches this card_limits row into the client store.
                        for (int j = 0; j < sz; j++) {
                            Reference ref = (Reference) cycleRefs.getObject(j);
                            Object circleId = ref.getFieldByName("LIMIT_ID");

                            // String.equals is true only when LIMIT_ID is a String with the same
                            // characters. A matching cycle row is inserted once for each
                            // card_limits row with that id.
                            if (limit_id.equals(circleId))
                                db.insert(ref);
                        }
                    }

                } finally {
                    db.close();
                    Handler.writeLog("Закрытие: " + clientId + ".odb");
                }
            }// for
            Handler.writeLog("Удаляем справочник card_limit_available_cycles из iBank.odb");
            // If any client store throws, the exception leaves the loop before this line, so the
            // shared rows are kept.
            iBank.deleteByQuery(query);
        } else {
            Handler.writeLog("Справочник card_limit_available_cycles уже удален из iBank.odb");
        }
    }

    /**
     * Only a DocSyncException from a query over ClientSyncInfo marks the data as corrupted. An
     * empty result does not. In that case every ClientSyncInfo row is deleted and one new row is
     * inserted, stamped with the current time, the given client id, an empty password and key
     * login enabled.
     */
    private static void ensureClientSync(DatabaseSession client, String cltId)
            throws DocSyncException {
        boolean corrupted = false;
        try {
            ObjectQuery next = new ObjectQuery(ClientSyncInfo.class, null);
            client.query(next);
        } catch (DocSyncException x) {
            corrupted = true;
        }
        if (corrupted) {
            Handler.writeLog("Удаляем поврежденный ClientSyncInfo");
            ObjectQuery next = new ObjectQuery(ClientSyncInfo.class, null);
            client.deleteByQuery(next);

            ClientSyncInfo cfg = new ClientSyncInfo();
            long curTime = System.currentTimeMillis();
            // The same millisecond value feeds both the timestamp string and lastSyncTime, so the
            // two agree.
            cfg.docsTimestamp = new Timestamp(curTime).toString();
            cfg.lastSyncTime = new Date(curTime);
            cfg.clientId = cltId;
            cfg.password = "";
            cfg.useKeyLogin = true;
            Handler.writeLog("Сохраняем новый ClientSyncInfo");
            client.insert(cfg);
        }
    }

    private static void convertCurrencyDocuments(DatabaseSession db,
                                                  DatabaseConnection dateDb, String endStore) throws DocSyncException {
        if (endStore.compareTo("2.0.20.") > 0)
            return;
        String BoTestBank = "320984";
        // The conversion proceeds only if dateDb holds a bank_branches row with this fixed code in
        // slot 0 and NULL in slot 4. Only the first such row is used.
        SortableObjectSet sos = dateDb.query(new ObjectQuery(
                Reference.class, "name==\"bank_branches\" && content.0==\"" + BoTestBank + "\" && content.4==NULL"));
        if (sos.size() == 0)
            return;
        Reference account = (Reference) sos.getObject(0);
        Handler.writeLog("Конвертация валютных документов Демо банка: Начало");
        // The payment conversion takes the branch row for bank name and code. The purchase
        // conversion takes the branch code to look up its account setting, and the sale conversion
        // needs neither.
        convertUaCurrencyPayment(db, account, BoTestBank);
        convertUaCurrencyPurchase(db, BoTestBank);
        convertUaCurrencySale(db);
        Handler.writeLog("Конвертация валютных документов Демо банка: Конец");
    }


    /**
     * Reads the client name and address from the first clients row. For each currency payment,
     * fields 40, 48 and 7 are filled only when empty, while fields 52 to 58 are always
     * overwritten. A rerun therefore resets 56 to 58 to empty strings.
     */
    private static void convertUaCurrencyPayment(DatabaseSession db, Reference account, String bankBranch) throws DocSyncException {
        SortableObjectSet sos;
        sos = db.query(new ObjectQuery(
                Reference.class, "name==\"clients\""));
        Reference clients = null;
        clients = (Reference) sos.getObject(0);
        String nameCln = clients.getFieldByName("NAME_CLN").toString();
        String addrCln = clients.getFieldByName("ADDR_CLN").toString();
        Handler.writeLog("Конвертация документа ua_currency_payment");
        sos = db.query(new ObjectQuery(
                PersistentDocument.class, "type==\"doc/ua_currency_payment\""));
        for (int i = 0; i < sos.size(); i++) {
            DefaultContent content;
            PersistentDocument document = (PersistentDocument) sos.getObject(i);
            // The edits reach the store only through document, so the DefaultContent returned here
            // must be the one document holds.
            content = document.getDefaultCont();
            //Вид операции по умолчанию
            String operType = content.getValue("40");
            if (operType == null || operType.isEmpty())
                content.set("40", "Терміновий");
            //Код банка по умолчанию
            String bankCode = content.getValue("48");
            if (bankCode == null || bankCode.isEmpty())
                content.set("48", bankBranch);
            //Валюта по умолчанию
            String currency = content.getValue("7");
            if (currency == null || currency.isEmpty())
                content.set("7", account.content[9].toString());
            //Данные о плательщике
            content.set("52", nameCln);
            content.set("53", addrCln);
            //Наименование и код банка
            content.set("54", account.content[2].toString());
            content.set("55", account.content[1].toString());
            //Счет - по умолчанию пусто
            content.set("56", "");
            //Назначение платежа - по умолчанию пусто
            content.set("57", "");
            //Документы - пусто
            content.set("58", "");
            db.update(sos.getKey(i), document);
        }
    }

    /**
     * Field 37 is always set to the fixed phrase. Field 12 takes the account from the client
     * settings only when it is empty, and it becomes "" when no setting exists.
     */
    private static void convertUaCurrencyPurchase(DatabaseSession db, String bankBranch) throws DocSyncException {
        SortableObjectSet sos;
        Handler.writeLog("Конвертация документа ua_currency_purchase");
        String PURCHASE_BNK_ACCOUNT = getPurchaseAccount(db, bankBranch);
        sos = db.query(new ObjectQuery(
                PersistentDocument.class, "type==\"doc/ua_currency_purchase\""));
        for (int i = 0; i < sos.size(); i++) {
            DefaultContent content;
            PersistentDocument document = (PersistentDocument) sos.getObject(i);
            content = document.getDefaultCont();
            //Поле 37 - фраза "Поручаем уполномоченному банку списать"
            content.set("37", "Поручаем уполномоченному банку списать");
            //Счет (12) - из настроек
            String bankAccount = content.getValue("12");
            if (bankAccount == null || bankAccount.isEmpty())
                content.set("12", PURCHASE_BNK_ACCOUNT);
            db.update(sos.getKey(i), document);
        }
    }

    /**
     * Field 21 is filled from field 11 only when it is empty, while field 24 is cleared on every
     * run.
     */
    private static void convertUaCurrencySale(DatabaseSession db) throws DocSyncException {
        SortableObjectSet sos;
        Handler.writeLog("Конвертация документа ua_currency_sale");
        sos = db.query(new ObjectQuery(
                PersistentDocument.class, "type==\"doc/ua_currency_sale\""));
        for (int i = 0; i < sos.size(); i++) {
            DefaultContent content;
            PersistentDocument document = (PersistentDocument) sos.getObject(i);
            content = document.getDefaultCont();
            //Сумма в валюте - по умолчанию - копируем из поля 11
            String SumInCurr = content.getValue("21");
            if (SumInCurr == null || SumInCurr.isEmpty())
                content.set("21", content.getValue("11"));
            //Курс продажи - по умолчанию пусто
            content.set("24", "");
            db.update(sos.getKey(i), document);
        }
    }

    /**
     * Builds the selector from the branch code, so a different branch gives a different setting
     * name. Returns the setting's VAL as a string, or "" when the setting is absent.
     */
    private static String getPurchaseAccount(DatabaseSession db, String bankBranch) throws DocSyncException {
        // Счет берется из настройки <bankBranch>.UA_CURRENCY_PURCHASE.PURCHASE_BNK_ACCOUNT в ClientInfo
        SortableObjectSet sos;
        sos = db.query(new ObjectQuery(
                ClientInfo.class, null));
        ClientInfo ci_obj = (ClientInfo)sos.getObject(0);
        XmlElement xml = new XmlElement();
        xml.setContent(ci_obj.content);
        XmlElement child = xml.getChild("attr[@NAME="+bankBranch+".UA_CURRENCY_PURCHASE.PURCHASE_BNK_ACCOUNT]");
        if (child != null) {
            return child.getAttributeObject("VAL").toString();
        }
        return "";
    }
}
