/*
 * Normalises the saved profile JSON in each client database so that import and export settings sit
 * in their own blocks. doWork calls updateClientDatabases, which loops over the client database
 * files. For each file, updateClientDb runs one DatabaseAdmin transaction, and updateProfile loads
 * the Profile, rewrites its content through updateProfileContent and saves it with updateOrm. The
 * rewrite moves import and export keys out of pluginProperties into the blocks, turns string
 * checkbox flags into Booleans and fills in defaults. It then writes the listed directory,
 * dictionary and checkbox keys back into pluginProperties. The static key lists and default maps
 * are built once at class load and are unmodifiable.
 */
package com.melrinia.sinker.update.exec;

import serial.CountersException;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.update.UpdateUtils;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import com.melrinia.util.log.TraceLog;
import com.jeeves.DatabaseAdmin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportAndExportSettingsNormalizer implements IAction
{
    /**
     * Keys copied from the import or export blocks back into pluginProperties at the end of
     * updateProfileContent.
     */
    private static final List<String> IMPORT_KEYS = initImportKeys();
    private static final List<String> IMPORT_CBX_KEYS = initImportCbxKeys();
    private static final List<String> EXPORT_DIR_KEYS = initExportDirKeys();
    private static final List<String> EXPORT_CBX_KEYS = initExportCbxKeys();

    /**
     * Defaults that are added only for keys a block does not contain at all.
     */
    private static final Map<String, Object> DEFAULTABLE_IMPORT_SETTINGS = initDefaultableImportSettings();
    private static final Map<String, Object> DEFAULTABLE_EXPORT_SETTINGS = initDefaultableExportSettings();

    /**
     * The import list holds both directory keys and dictionary keys.
     */
    private static List<String> initImportKeys()
    {
        List<String> list = new ArrayList<String>();
        list.add("import_dir");
        list.add("import_1c_dir");
        list.add("import_ibank_dir");
        list.add("import_csv_dir");
        list.add("import_dbf_dir");
        list.add("import_1c_dict");
        list.add("import_ibank_dict");
        list.add("import_csv_dict");
        list.add("import_dbf_dict");
        return Collections.unmodifiableList(list);
    }

    private static List<String> initImportCbxKeys()
    {
        List<String> list = new ArrayList<String>();
        list.add("import_1c_dir_cbx");
        list.add("import_ibank_dir_cbx");
        list.add("import_csv_dir_cbx");
        list.add("import_dbf_dir_cbx");
        return Collections.unmodifiableList(list);
    }

    private static List<String> initExportDirKeys()
    {
        List<String> list = new ArrayList<String>();
        list.add("export_common_dir");
        list.add("export_1c_dir");
        list.add("export_ibank_dir");
        list.add("export_csv_dir");
        list.add("export_dbf_dir");
        return Collections.unmodifiableList(list);
    }

    private static List<String> initExportCbxKeys()
    {
        List<String> list = new ArrayList<String>();
        list.add("export_1c_dir_cbx");
        list.add("export_ibank_dir_cbx");
        list.add("export_csv_dir_cbx");
        list.add("export_dbf_dir_cbx");
        return Collections.unmodifiableList(list);
    }

    private static Map<String, Object> initDefaultableImportSettings()
    {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("IDELETE", false);
        map.put("METHOD", "default");
        map.put("SEPARATOR", ";");
        map.put("ENCODING", "cp1251");
        map.put("DATE_FORMATTER", "yyyyMMdd");
        map.put("import_1c_dir_cbx", false);
        map.put("import_ibank_dir_cbx", false);
        map.put("import_csv_dir_cbx", false);
        map.put("import_dbf_dir_cbx", false);
        return Collections.unmodifiableMap(map);
    }

    /**
     * The export defaults have no entry for "export_dbf_dir_cbx", which EXPORT_CBX_KEYS does list.
     */
    private static Map<String, Object> initDefaultableExportSettings()
    {
        Map<String, Object> map = new HashMap<>();
        map.put("TYPE", "iBank2");
        map.put("EXPORT_SEPARATOR", "TAB");
        map.put("ONE_FILE", false);
        map.put("NOT_EMPTY_OVERTURNS", false);
        map.put("export_common_filename", "");
        map.put("export_1c_dir_cbx", false);
        map.put("export_1c_filename", "kl_to_1c.txt");
        map.put("export_ibank_dir_cbx", false);
        map.put("export_ibank_filename", "export.txt");
        map.put("export_csv_dir_cbx", false);
        map.put("export_csv_filename", "export.csv");
        map.put("export_xlsx_dir_cbx", false);
        map.put("export_xlsx_filename", "export.xls");
        return Collections.unmodifiableMap(map);
    }

    @Override
    public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception
    {
        updateClientDatabases(flow.getAppStore(), flow.getLog());
        return new ActionResult(ActionResultState.AR_OK, "Обновление клиентских профилей завершено");
    }

    /**
     * If getClientDbFiles returns null, no database is touched and only the start and end lines
     * are logged.
     */
    private void updateClientDatabases(AppStore appStore, TraceLog log)
    {
        log.write("Начало обновления файлов БД");
        File[] clientDbFiles = UpdateUtils.getClientDbFiles(appStore);
        if (clientDbFiles != null)
        {
            log.write("Найдено " + clientDbFiles.length + " файлов клиентских БД.");
            for (File f : clientDbFiles)
                updateClientDb(f.getName(), log);
        }
        log.write("Конец обновления файлов БД");
    }

    /**
     * A CountersException from opening, beginning or committing is wrapped in a RuntimeException.
     * That exception leaves the loop in updateClientDatabases, so later databases are not
     * processed. The finally commit runs even when updateProfile throws.
     */
    private void updateClientDb(String dbName, TraceLog log)
    {
        log.write("Начало обновления " + dbName);
        try
        {
            DatabaseAdmin dbAdmin = DatabaseManager.getDatabaseAdmin(dbName);
            try
            {
                dbAdmin.beginTransaction();
                IJeevesDao dao = DaoFactory.createDao(IJeevesDao.class, dbAdmin);
                updateProfile(dao, log);
            }
            finally
            {
                dbAdmin.commit();
                log.write("Закрытие: " + dbName);
            }
            log.write("Конец обновления " + dbName);
        }
        catch (CountersException e)
        {
            throw new RuntimeException("Ошибка при обновлении " + dbName, e);
        }
    }

    private void updateProfile(IJeevesDao dao, TraceLog log) throws CountersException
    {
        // With no profile the method returns early; the caller still commits the now-unchanged
        // transaction.
        Profile profile = dao.load(Profile.class);
        if (profile == null)
        {
            log.write("Не найден профиль");
            return;
        }
        try
        {
            String newProfileContent = updateProfileContent(profile.getContent());
            profile.setContent(newProfileContent);
            dao.updateOrm(profile);
        }
        catch (IOException e)
        {
            log.write("В сохраненном профиле обнаружены ошибки при парсинге");
            log.write(e);
        }
    }

    private String updateProfileContent(String content) throws IOException
    {
        // profile, pluginProperties and the two blocks are the same map objects held inside root,
        // so every change below is serialised by formatToJson.
        Map<String, Object> root = OfflineUtils.parseObject(content, Map.class);
        Map<String, Object> profile = (Map<String, Object>)root.get("profile");
        // computeIfAbsent inserts an empty map when a block is missing, so the output always
        // contains all three blocks.
        Map<String, Object> pluginProperties =
                (Map<String, Object>)profile.computeIfAbsent("pluginProperties", k -> new HashMap<>());
        Map<String, Object> importSettings =
                (Map<String, Object>)profile.computeIfAbsent("import", c -> new HashMap<>());
        Map<String, Object> exportSettings =
                (Map<String, Object>)profile.computeIfAbsent("export", c -> new HashMap<>());

        // Values already non-null in a block win over pluginProperties. The "export" test is tried
        // only when the "import" branch is not taken. Example: pluginProperties {"export_1c_dir":
        // "C:/out"} with no such key in the export block copies "C:/out" into the export block.
        for (String propertyKey : pluginProperties.keySet())
        {
            if (propertyKey.contains("import") && importSettings.get(propertyKey) == null)
                importSettings.put(propertyKey, pluginProperties.get(propertyKey));
            else if (propertyKey.contains("export") && exportSettings.get(propertyKey) == null)
                exportSettings.put(propertyKey, pluginProperties.get(propertyKey));
        }
        // Flags are converted before the defaults are applied, so only flags that came from the
        // profile are converted. The defaults are already Booleans.
        convertCheckboxSettingsToBoolean(importSettings);
        convertCheckboxSettingsToBoolean(exportSettings);

        initEmptySettingsBlock(importSettings, DEFAULTABLE_IMPORT_SETTINGS);
        initEmptySettingsBlock(exportSettings, DEFAULTABLE_EXPORT_SETTINGS);

        // A key that is still absent in its block writes null into pluginProperties. Example:
        // "import_dir" has no default, so if it was never set, pluginProperties gets "import_dir"
        // with a null value. The same happens for "export_dbf_dir_cbx".
        IMPORT_KEYS.forEach((k) -> pluginProperties.put(k, importSettings.get(k)));
        IMPORT_CBX_KEYS.forEach((k) -> pluginProperties.put(k, importSettings.get(k)));
        EXPORT_DIR_KEYS.forEach((k) -> pluginProperties.put(k, exportSettings.get(k)));
        EXPORT_CBX_KEYS.forEach((k) -> pluginProperties.put(k, exportSettings.get(k)));

        return OfflineUtils.formatToJson(root);
    }

    /**
     * Only keys containing "_cbx" are touched. Replacing the value of an existing key is not a
     * structural change, so the keySet loop is not disturbed.
     */
    private void convertCheckboxSettingsToBoolean(Map<String, Object> settings)
    {
        for (String key : settings.keySet())
        {
            if (key.contains("_cbx"))
            {
                // Строковое значение флага приводится к Boolean
                if (settings.get(key) instanceof String)
                    settings.put(key, "true".equals(settings.get(key)));
                // A key present with a null value gets false, and an existing Boolean is left as
                // it is.
                settings.putIfAbsent(key, false);
            }
        }
    }

    /**
     * The containsKey test means an explicit null in dst stays null and is not replaced by the
     * default.
     */
    private void initEmptySettingsBlock(Map<String, Object> dst, Map<String, Object> defaultSettings)
    {
        for (String key : defaultSettings.keySet())
        {
            if (!dst.containsKey(key))
                dst.put(key, defaultSettings.get(key));
        }
    }

}
