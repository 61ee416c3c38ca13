/*
 * Runs the startup migration of the local databases and gives access to background sync. update()
 * takes a single-instance lock and opens iBank.odb in one transaction. It checks that database's
 * metadata and schemas, then walks each .odb file in the db directory other than three excluded
 * names. Each of those files gets its own transaction for schema creation, removal of broken
 * operations, timestamp backfill and budget-item conversion. Back in iBank.odb it sets a default
 * reference version, loads the common profile, retags XLS templates and narrows the allowed crypto
 * providers; stop() and getLastSyncTime() forward to Worker.
 */
package com.melrinia.pc_banking.engine;

import serial.CounterStore;
import serial.CountersException;

import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.CryptoProviderType;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.Worker;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.BankCrossRateInfo;
import com.melrinia.sinker.core.BenInfo;
import com.melrinia.sinker.core.BudgetCalendar;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.CBCInfo;
import com.melrinia.sinker.core.CalendarInfo;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClearingCurrencyInfo;
import com.melrinia.sinker.core.ClientEmployee;
import com.melrinia.sinker.core.ClientGroupLimit;
import com.melrinia.sinker.core.ClientStatistic;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.CommonStatistic;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.ContractPayer;
import com.melrinia.sinker.core.CurmContractInfo;
import com.melrinia.sinker.core.CurmGtd;
import com.melrinia.sinker.core.CustomPrintForm;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.ExtAccountOperation;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.InvestmentInfo;
import com.melrinia.sinker.core.KeyInfo;
import com.melrinia.sinker.core.LoginInfo;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SentMessageInfo;
import com.melrinia.sinker.core.SmsTokenInfo;
import com.melrinia.sinker.core.StateCharge;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.core.TreasuryAccount;
import com.melrinia.sinker.core.VascoTokenInfo;
import com.melrinia.sinker.core.WebTexts;
import com.melrinia.sinker.core.XLSTemplate;
import com.melrinia.sinker.core.iBankBIC;
import com.melrinia.sinker.core.sign.SignCombination;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;
import com.melrinia.sinker.update.DownloadFilePart;
import com.melrinia.sinker.util.LockFile;
import com.jeeves.DatabaseAdmin;

import java.io.File;
import java.util.Date;
import java.util.List;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;

/**
 * Has only static methods and no fields of its own.
 */
public class Synchronizer {
    /**
     * Остановить фоновую синхронизацию.
     */
    public static void stop() {
        Worker.stop();
    }

    /**
     * Дата периодического обновления.
     */
    public static Date getLastSyncTime() {
        return Worker.getLastSyncTime();
    }

    /**
     * Meant to run before other database use. On lock failure it shows a blocking error dialog and
     * exits with -1, and any exception inside is logged and also ends the process with -1, so
     * callers never see a failure returned.
     */
    public static void update() {
        // A false result means the lock could not be taken, so a second copy is refused before any
        // database is opened.
        if (!LockFile.lock()) {
            showErr("Офлайн-Банк", "Запущено более одной копии приложения. Дальнейшая работа невозможна.");
            System.exit(-1);
        }

        CounterStore database = DatabaseManager.getDatabase("iBank.odb");

        try {
            Handler.initUpdateLogger();
            // One transaction covers all iBank.odb work. The inner finally commits it even when a
            // step throws, so work done before the failure is kept.
            database.beginTransaction();
            Handler.writeLog("Открытие iBank.odb");
            IJeevesDao jeevesDao = DaoFactory.createDao(IJeevesDao.class, database);
            SystemProperties.init(jeevesDao, null);

            try {
                RefsMetaInfo meta = jeevesDao.load(RefsMetaInfo.class);

                // Missing metadata is fatal: the bare RuntimeException reaches the outer catch,
                // which logs and exits after the inner finally has committed.
                if (meta == null) {
                    Handler.writeLog("Не найден RefsMetaInfo");
                    throw new RuntimeException();
                }

                // Schemas are ensured before any client database is processed and before meta is
                // written back.
                needToUpdateIBankSchemaCheck(jeevesDao);

                // Client databases are migrated while the iBank.odb transaction is still open;
                // each commits on its own.
                processDatabases();

                // The same meta object comes back, possibly with a new cbc entry, and is saved on
                // the next line whether or not it changed.
                meta = updateCBCRefsMetaInfo(meta);
                jeevesDao.updateOrm(meta);

                // Получение профиля
                jeevesDao.loadExistsCommonProfile();

                // Each template listed for "Harver" gets appName "Thoth" and is saved one at a
                // time; an empty list changes nothing.
                List<XLSTemplate> xlsTemplateList = jeevesDao.listXlsTemplate("Harver");
                for (XLSTemplate template: xlsTemplateList) {
                    template.appName = "Thoth";
                    jeevesDao.updateOrm(template);
                }

                // Запереть все криптопровайдеры
                CryptoFactory.disallowAllCrypto();
                // Разрешить в синхронайзере использование СТАНДАРТА
                CryptoFactory.allowCrypto(CryptoProviderType.STANDARD);
            } finally {
                database.commit();
                Handler.writeLog("Закрытие iBank.odb");
            }
        } catch (Exception err) {
            Handler.writeLog(err);
            err.printStackTrace();
            System.exit(-1);
        } finally {
            Handler.down();
        }
    }

    /**
     * Проверка наличия всех необходимых классов-схем в iBank.odb
     */
    private static void needToUpdateIBankSchemaCheck(IJeevesDao jeevesDao) throws CountersException {

        // Checks a fixed list of classes, then the reference classes for TUS_IBANK. A class found
        // in both is created at most once, since each call checks first.
        createSchemaIfNotExist(Rate.class, jeevesDao);
        createSchemaIfNotExist(iBankBIC.class, jeevesDao);
        createSchemaIfNotExist(SystemProperty.class, jeevesDao);
        createSchemaIfNotExist(ClearingCurrencyInfo.class, jeevesDao);
        createSchemaIfNotExist(CBCInfo.class, jeevesDao);
        createSchemaIfNotExist(BudgetCalendar.class, jeevesDao);
        createSchemaIfNotExist(ContractPayer.class, jeevesDao);
        createSchemaIfNotExist(XLSTemplate.class, jeevesDao);
        createSchemaIfNotExist(CalendarInfo.class, jeevesDao);
        createSchemaIfNotExist(BankBranchInfo.class, jeevesDao);
        createSchemaIfNotExist(CustomPrintForm.class, jeevesDao);
        createSchemaIfNotExist(RussianSWIFTInfo.class, jeevesDao);
        createSchemaIfNotExist(DownloadFilePart.class, jeevesDao);
        createSchemaIfNotExist(CommonStatistic.class, jeevesDao);
        createSchemaIfNotExist(WebTexts.class, jeevesDao);
        createSchemaIfNotExist(TreasuryAccount.class, jeevesDao);

        List<Class<?>> ibankRefClasses = RefInformator.REF_INFORMATOR.getRefClasses(RefUpdateScheme.TUS_IBANK);
        for (Class<?> schemaClass : ibankRefClasses) {
            createSchemaIfNotExist(schemaClass, jeevesDao);
        }
    }

    /**
     * Client-database counterpart of the iBank check. updateDB calls it first, so the cleanup and
     * conversion steps that follow find their schemas.
     */
    private static void needToUpdateClientSchemaCheck(IJeevesDao jeevesDao) throws CountersException {
        createSchemaIfNotExist(DocumentSign.class, jeevesDao);
        createSchemaIfNotExist(CertificateInfo.class, jeevesDao);
        createSchemaIfNotExist(DocSignNum.class, jeevesDao);
        createSchemaIfNotExist(DocLinks.class, jeevesDao);
        createSchemaIfNotExist(Profile.class, jeevesDao);
        createSchemaIfNotExist(AccountInfo.class, jeevesDao);
        createSchemaIfNotExist(Contract.class, jeevesDao);
        createSchemaIfNotExist(LoginInfo.class, jeevesDao);
        createSchemaIfNotExist(SentMessageInfo.class, jeevesDao);
        createSchemaIfNotExist(KeyInfo.class, jeevesDao);
        createSchemaIfNotExist(VascoTokenInfo.class, jeevesDao);
        createSchemaIfNotExist(SmsTokenInfo.class, jeevesDao);
        createSchemaIfNotExist(BankCrossRateInfo.class, jeevesDao);
        createSchemaIfNotExist(ExtAccountOperation.class, jeevesDao);
        createSchemaIfNotExist(ExtAccountSaldo.class, jeevesDao);
        createSchemaIfNotExist(StateCharge.class, jeevesDao);
        createSchemaIfNotExist(InvestmentInfo.class, jeevesDao);
        createSchemaIfNotExist(ClientGroupLimit.class, jeevesDao);
        createSchemaIfNotExist(ClientStatistic.class, jeevesDao);
        createSchemaIfNotExist(CurmContractInfo.class, jeevesDao);
        createSchemaIfNotExist(ClientEmployee.class, jeevesDao);
        createSchemaIfNotExist(CurmGtd.class, jeevesDao);
        createSchemaIfNotExist(SignCombination.class, jeevesDao);

        // BenInfo and RcptInfo are passed to getRefClasses along with TUS_CLIENT; whatever list
        // comes back is ensured the same way.
        List<Class<?>> clientRefClasses = RefInformator.REF_INFORMATOR.getRefClasses
                (RefUpdateScheme.TUS_CLIENT, BenInfo.class, RcptInfo.class);
        for (Class<?> schemaClass : clientRefClasses) {
            createSchemaIfNotExist(schemaClass, jeevesDao);
        }
    }

    /**
     * Repeatable: a schema is created and logged only when existsSchema reports it missing, so a
     * second run with the same classes creates nothing.
     */
    private static void createSchemaIfNotExist(Class clazz, IJeevesDao jeevesDao) throws CountersException {
        if (!jeevesDao.existsSchema(clazz)) {
            Handler.writeLog("Создана схема " + clazz.getName());
            jeevesDao.createSchema(clazz);
        }
    }

    /**
     * Миграция данных во всех профильных базах.
     */
    private static void processDatabases() {
        Handler.writeLog("Обновление клиентских БД");

        // A relative path, resolved against the process working directory.
        File baseDir = new File("db");
        String[] baseNames = baseDir.list();

        // File.list returns null when db is not a directory or cannot be read. The exception then
        // aborts the whole update through update's catch.
        if (baseNames == null) {
            throw new RuntimeException("БД не найдены");
        }

        // A CountersException in one database is logged and the loop moves on, so the others still
        // get migrated; other exceptions escape to update.
        for (String baseName : baseNames) {
            try {
                // The suffix test is case-sensitive while the three exclusions ignore case. For
                // example, IBANK.odb is excluded, and x.ODB is never considered at all.
                if (baseName.endsWith(".odb")
                    && !baseName.equalsIgnoreCase("tmp.odb")
                    && !baseName.equalsIgnoreCase("iBank.odb")
                    && !baseName.equalsIgnoreCase("claddr.odb")
                ) {
                    File baseFile = new File(baseName);

                    if (!baseFile.isDirectory()) {
                        DatabaseAdmin databaseAdmin = DatabaseManager.getDatabaseAdmin(baseName);
                        // Strips the four-character .odb suffix, e.g. client1.odb becomes client1,
                        // which updateDB uses in its log lines.
                        updateDB(databaseAdmin, baseName.substring(0, baseName.length() - 4));
                    }
                }
            } catch (CountersException err) {
                Handler.writeLog(err);
                err.printStackTrace();
            }
        }
    }

    /**
     * Runs one transaction per client database in a fixed order: schemas, broken-operation
     * removal, sync timestamp backfill, then budget conversion. The finally commits even on
     * failure, and the exception then reaches processDatabases.
     */
    private static void updateDB(DatabaseAdmin databaseAdmin, String dbName) throws CountersException {
        try {
            databaseAdmin.beginTransaction();
            final IJeevesDao jeevesDao = DaoFactory.createDao(IJeevesDao.class, databaseAdmin);

            Handler.writeLog("Обновление: " + dbName + ".odb");
            needToUpdateClientSchemaCheck(jeevesDao);

            Handler.writeLog("Поиск поврежденных операций: " + dbName + ".odb");
            removeBrokenOpers(jeevesDao);

            updateClientSyncInfoTimestamps(jeevesDao, dbName);

            Handler.writeLog("Конвертация: " + dbName + ".odb");
            boolean convertedBudgetItems = convertBudgetItems(jeevesDao);
            // Shrinking runs only when the conversion rewrote the budget items.
            if (convertedBudgetItems) {
                Handler.writeLog("shrink: begin");
                databaseAdmin.shrink();
                Handler.writeLog("shrink: end");
            }
        } finally {
            databaseAdmin.commit();
            Handler.writeLog("Закрытие: " + dbName + ".odb");
        }

    }

    /**
     * <p>Если число полей статей бюджетных списаний отличается от актуального (18),
     * то все записи удаляются и заполняются заново.</p>
     *
     * @return true, если конвертация выполнялась
     */
    private static boolean convertBudgetItems(IJeevesDao jeevesDao) throws CountersException {
        Handler.writeLog("Проверка списка статей бюджетных списаний");
        // The whole list is read before deleteOrms runs, so the old content stays in memory for
        // reinsertion.
        final List<BudgetItemInfo> oldItems = jeevesDao.list(BudgetItemInfo.class);

        final int actualFields = ContentConverter.getDocDef("budget_item").getFieldCount();
        int oldFields = 0;
        // The field count comes from the first stored item only. With no items, oldFields stays 0
        // and nothing is converted.
        if (oldItems.isEmpty() == false)
            oldFields = oldItems.get(0).content.length;

        boolean altered = false;
        // Conversion needs existing items, a count that differs, and a current definition of
        // exactly 18 fields; any other definition leaves the data as it is.
        if (oldFields > 0 && oldFields != actualFields && actualFields == 18) {

            Handler.writeLog("Требуется конвертация списка статей бюджетных списаний");

            // удаление
            jeevesDao.deleteOrms(BudgetItemInfo.class);

            // заполнение
            final BudgetItemInfo newItem = new BudgetItemInfo();
            long countItem = 0L;
            // One BudgetItemInfo instance is refilled and inserted for each old item, copying its
            // external id, version and waitCommit flag.
            for (BudgetItemInfo oldItem : oldItems) {
                newItem.setExternalId(oldItem.getExternalId());
                newItem.setVersion(oldItem.getVersion());
                newItem.setWaitCommit(oldItem.isWaitCommit());
                newItem.content = new Object[actualFields];
                // Trace for a 17-field record: positions 0–13 copy directly. At 14, jj jumps to
                // 15, so old field 14 is dropped and new 14 and 15 get old 15 and 16. New 16 and
                // 17 are null because jj has reached 17, which equals oldFields.
                for (int ii = 0, jj = 0; ii < actualFields; ++ii, ++jj) {
                    if (ii == 14 && oldItem.content.length != 18)
                        ++jj; // пропуск одного поля старой записи перед 14-м полем
                    if (jj < oldFields)
                        newItem.content[ii] = oldItem.content[jj];
                    else
                        newItem.content[ii] = null;
                }
                jeevesDao.insertOrm(newItem); // добавление записи
                countItem++;
            }

            Handler.writeLog("Обновлено " + countItem + " статей бюджетных списаний");

            altered = true;
        }
        return altered;
    }

    /**
     * Удаление из БД поврежденных операций (значение не является датой).
     */
    private static void removeBrokenOpers(IJeevesDao jeevesDao) throws CountersException {
        // The predicate selects for deletion each operation whose value is not a Date. A null
        // value also matches, since null instanceof Date is false.
        jeevesDao.deleteAccountOperations(o -> (!(o instanceof Date)));
    }

    /**
     * Если syncTimestamp пустой, то заполняем его значением из docsTimestamp
     */
    private static void updateClientSyncInfoTimestamps(IJeevesDao jeevesDao, String dbName) throws CountersException {
        // Only an existing record with syncTimestamp null and docsTimestamp set is changed; in
        // every other case nothing is written.
        ClientSyncInfo clientSyncInfo = jeevesDao.load(ClientSyncInfo.class);
        if (clientSyncInfo != null && clientSyncInfo.syncTimestamp == null && clientSyncInfo.docsTimestamp != null) {
            Handler.writeLog("Заполнение поля syncTimestamp значением из docsTimestamp: " + dbName + ".odb");
            clientSyncInfo.syncTimestamp = clientSyncInfo.docsTimestamp;
            jeevesDao.updateOrm(clientSyncInfo);
        }
    }

    private static RefsMetaInfo updateCBCRefsMetaInfo(RefsMetaInfo meta) {
        // Only a missing cbc entry is set to "0"; an existing version is kept.
        if (meta.refs.get("cbc") == null) {
            meta.refs.set("cbc", "0");
            Handler.writeLog("Обновлена версия справочника КБК: установлено значение " + "0");
        }

        return meta;
    }

    /**
     * Called before any database is opened. It hides the preload screen first and blocks in
     * showAndWait until the user closes the dialog.
     */
    private static void showErr(String caption, String errMsg) {
        PreloadScreen.hideScreen();
        // The message may use <p> as a paragraph marker; each one becomes a newline for the
        // plain-text alert.
        errMsg = errMsg.replace("<p>", "\n");

        Alert alert = new Alert(Alert.AlertType.ERROR, errMsg, new ButtonType[0]);
        alert.setTitle(caption);
        alert.setHeaderText(null);
        // USE_PREF_SIZE lets the dialog grow to fit long multi-line text instead of clipping it.
        alert.getDialogPane().setMinHeight(Control.USE_PREF_SIZE);
        alert.showAndWait();
    }
}
