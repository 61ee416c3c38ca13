/*
 * Lets the user pick an existing file key storage to import from, with keystrokes in the text
 * component going to a listener that holds this field. fillTableFromKeystore loads the named file
 * and lists its keys in the dependent table. saveValue checks the path, initializes the shared
 * KeyStorageHelper with the loaded storage and records the path as the client value keystore_path.
 * loadValue shows the path of a file storage that is already initialized.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.util.AliasTextField;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.file.FileStorage;
import com.melrinia.security.file.FileStorageLoader;

import java.io.File;
import java.util.Enumeration;

/**
 * Поле выбора файлового хранилища<br>
 * При изменении первого текстового поля проверяет файл-хранилище и выводит
 * имеющиеся ключи
 *
 */
public class FileImportField extends BaseImportField {

    /**
     * Конструктор.
     */
    public FileImportField() {
        getComponent().addKeyListener(new ImportFileKeyListener(this));
    }

    /**
     * Возвращает имя зависимого поля
     */
    public String getKeyName(int number) {
        // Dependent names resolve only for a field named ImportFileName, where index 0 is the
        // field itself and 1 is the key table; any other name or index gives an empty string.
        if (getName3().equals("ImportFileName")) {
            switch (number) {
                case 0:
                    return "ImportFileName";
                case 1:
                    return "ImportTable";
                default:
                    return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Обновляет ключевую таблицу
     */
    final void fillTableFromKeystore() {
        StorageTable dstTable = (StorageTable) getRegistry().getControl(
                getKeyName(1));
        FormField firstField = (FormField) getRegistry().getControl(
                getKeyName(0));
        // The table is cleared first, so an empty name or a file that fails to load leaves it
        // empty with no error shown.
        dstTable.clearRows();

        FileStorage keyStorage = null;
        String fileName = (String) firstField.getValue2();
        if (fileName == null || "".equals(fileName))
            return;
        try {
            keyStorage = FileStorageLoader.getFileStorage(fileName, null);
        } catch (Exception e) {
            return;
        }
        Enumeration keyNames = keyStorage.getKeyNames().elements();
        Enumeration keyIds = keyStorage.getStringKeyIds()
                .elements();
        // Names and ids are read side by side, giving one row per key name with the next id as its
        // Id; the path is recorded only after a successful load.
        while (keyNames.hasMoreElements()) {
            LabeledItem item = new LabeledItem("", "");
            Object curr = keyNames.nextElement();
            item.setAttribute("Name", curr);
            item.setAttribute("Id", keyIds.nextElement());
            dstTable.setValue(item);
        }

        RegistrationHelper.getClientInfo().setValue("keystore_path", fileName, "String");
    }

    @Override
    public void saveValue() {
        String value = ((AliasTextField) getComponent()).getText().replace(
                '\\', File.separatorChar);

        String dirName = "";
        String fileName;

        // The path splits at the first separator, so "keys/store.key" gives directory "keys" and
        // file "store.key".
        int idx = value.indexOf(File.separatorChar);
        if (idx == -1) {
            fileName = value;
        } else {
            dirName = value.substring(0, idx);
            fileName = value.substring(idx + 1);
        }

        File file = new File(dirName, fileName);
        if (file.exists() && file.isDirectory()) {
            WizardFrame.showWarning(
                    Scenario.getInstance().getLocalizedString("error"),
                    Scenario.getInstance().getLocalizedString(
                            "error_save_keystore"));
            throw new IllegalArgumentException("is_directory");
        }

        FileStorage keyStorage = null;
        // Only an existing file is accepted: a missing one throws "not_exists" without a dialog,
        // while a directory has already thrown "is_directory" after showing a warning.
        if (file.exists()) {
            keyStorage = FileStorageLoader.getFileStorage(
                    file.getAbsolutePath(), null);
            KeyStorageHelper.getInstance().init(keyStorage);
            RegistrationHelper.getClientInfo().setValue("keystore_path", file.getAbsolutePath(),
                    "String");
        } else {
            throw new IllegalArgumentException("not_exists");
        }
    }

    @Override
    public void loadValue() {
        super.loadValue();

        // After the client value is loaded, an initialized file storage overrides it with its own
        // path.
        if (KeyStorageHelper.getInstance().isFileStorageInited()) {
            FileStorage storage = KeyStorageHelper.getInstance()
                    .getFileStorage();
            String path = storage.getKeystorePath();
            setValue(path);
        }

    }

}
