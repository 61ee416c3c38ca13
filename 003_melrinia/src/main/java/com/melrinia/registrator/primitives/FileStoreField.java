/*
 * Lets the user choose a file key storage, either the first or the second of a pair, each shown
 * with its own key table and sharing one set of action buttons. Keystrokes go to a listener that
 * receives this field. refreshKeyTables reloads this field's table and enables buttons according
 * to both tables. saveValue opens or creates the storage, checks that it can take new keys, makes
 * it the storage of the shared KeyStorageHelper and records its path as keystore_path. loadValue
 * sets the input mask and shows the path of a storage that is already initialized.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.util.CharToken;
import com.melrinia.util.AliasTextField;
import com.melrinia.util.DateMaskFormatter;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.controls.ChangeAliasButton;
import com.melrinia.registrator.controls.ChangePasswordButton;
import com.melrinia.registrator.controls.CopyKeyButton;
import com.melrinia.registrator.controls.PrintStorageButton;
import com.melrinia.registrator.controls.RemoveKeyButton;
import com.melrinia.security.ApplicationException;
import com.melrinia.security.KeyStorageException;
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
public class FileStoreField extends TextField {
    /**
     * For the field named FirstFileName, the dependent names by index are: 0 its own name field, 1
     * its own table, 2 the other table, and 3 to 7 the shared buttons. secondKeys mirrors this
     * with the two tables swapped.
     */
    public String firstKeys[] = new String[] { "FirstFileName",
            "FirstStorageTable", "SecondStorageTable", "PrintStorageButton",
            "RemoveKeyButton", "CopyKeyButton", "ChangePasswordButton",
            "ChangeAliasButton" };

    private String secondKeys[] = new String[] { "SecondFileName",
            "SecondStorageTable", "FirstStorageTable", "PrintStorageButton",
            "RemoveKeyButton", "CopyKeyButton", "ChangePasswordButton",
            "ChangeAliasButton" };

    /**
     * Конструктор.
     */
    public FileStoreField() {
        getComponent().addKeyListener(new FileStoreKeyListener(this));
    }

    /**
     * возвращает true, если заданное имя указывает на существующий файл
     */
    final boolean isExistingFile(String name) {
        // Returns true only for an existing regular file, so a directory or a missing path gives
        // false.
        File f = new File(name);
        return (f.exists() && f.isFile());
    }

    /**
     * Возвращает имя зависимого поля .
     *
     * @param i -
     *          порядковый номер имени(начиная с 0)
     */
    public String getKeyName(int i) {
        // Names other than FirstFileName and SecondFileName give an empty string; for those two,
        // an index outside 0 to 7 throws ArrayIndexOutOfBoundsException.
        if (getName3().equals("FirstFileName"))
            return firstKeys[i];
        else if (getName3().equals("SecondFileName"))
            return secondKeys[i];
        return "";
    }

    /**
     * Обновляет ключевые таблицы
     */
    final void refreshKeyTables() {
        StorageTable tab = (StorageTable) getRegistry().getControl(
                getKeyName(1));
        FormField field = (FormField) getRegistry().getControl(getKeyName(0));
        FileStorage keystor = null;
        // The table is cleared first, so an empty name or a failed load leaves it empty and
        // returns before the buttons are touched, keeping their previous state.
        tab.clearRows();

        try {
            String fileName = (String) field.getValue2();
            if (fileName == null || "".equals(fileName))
                return;
            keystor = FileStorageLoader.getFileStorage(fileName, null);
        } catch (Exception e) {
            return;
        }

        Enumeration name = keystor.getKeyNames().elements();
        Enumeration keyId = keystor.getStringKeyIds()
                .elements();
        // Each key name becomes one row, with the next key id as its Id.
        while (name.hasMoreElements()) {
            LabeledItem item = new LabeledItem("", "");
            Object curr = name.nextElement();
            item.setAttribute("Name", curr);
            item.setAttribute("Id", keyId.nextElement());
            tab.setValue(item);
        }

        // Print, remove, change-password and change-alias are enabled when either table has rows,
        // while copy needs rows in both; for example, keys only in the first table leave copy
        // disabled.
        StorageTable tabX = (StorageTable) getRegistry().getControl(
                getKeyName(2));
        ((PrintStorageButton) getRegistry().getControl("PrintStorageButton"))
                .setButtonEnabled(tab.hasRows() || tabX.hasRows());
        ((RemoveKeyButton) getRegistry().getControl("RemoveKeyButton"))
                .setButtonEnabled(tab.hasRows() || tabX.hasRows());
        ((CopyKeyButton) getRegistry().getControl("CopyKeyButton"))
                .setButtonEnabled(tab.hasRows()
                        && ((StorageTable) getRegistry()
                        .getControl(getKeyName(2)))
                        .hasRows());
        ((ChangePasswordButton) getRegistry().getControl(
                "ChangePasswordButton"))
                .setButtonEnabled(tab.hasRows() || tabX.hasRows());
        ((ChangeAliasButton) getRegistry().getControl("ChangeAliasButton"))
                .setButtonEnabled(tab.hasRows() || tabX.hasRows());
    }

    @Override
    public void saveValue() {
        String value = ((AliasTextField) getComponent()).getText().replace(
                '\\', File.separatorChar);

        String dirName = "";
        String fileName;

        // The last separator splits the path, e.g. "keys/sub/store.key" gives directory
        // "keys/sub" and file "store.key".
        int idx = value.lastIndexOf(File.separatorChar);
        if (idx == -1) {
            fileName = value;
        } else {
            dirName = value.substring(0, idx);
            fileName = value.substring(idx + 1);

        }

        File dir = new File(dirName);
        File file = new File(dirName, fileName);
        // A missing directory is created before the storage is opened or created inside it.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // A path that names a directory shows a warning and then throws "is_directory", which
        // aborts the save.
        if (file.exists() && file.isDirectory()) {
            WizardFrame.showWarning(
                    Scenario.getInstance().getLocalizedString("error"),
                    Scenario.getInstance().getLocalizedString(
                            "error_save_keystore"));
            throw new IllegalArgumentException("is_directory");
        }

        FileStorage keyStorage = null;
        // Если путь указанный при сохранении не равен абсолютному пути, то выдано предупреждение
        try {
            keyStorage = FileStorageLoader.getFileStorageOrCreate(
                    file.getAbsolutePath(), null);
            // A storage that cannot take new keys is rejected with a warning. This
            // IllegalArgumentException is not a KeyStorageException, so it passes the catch below
            // unchanged.
            if (!keyStorage.isInsertNewKeySupported()) {
                WizardFrame.showWarning(
                        Scenario.getInstance().getLocalizedString("error"),
                        Scenario.getInstance().getLocalizedString(
                                "keystore_old_format"));
                throw new IllegalArgumentException("keystore_old_format");
            }
        } catch (KeyStorageException e) {
            // Storage errors are shown for the component and then rethrown wrapped, so the save
            // still fails.
            ApplicationException ae = new ApplicationException(e);
            ae.show(getComponent());
            throw ae;
        }
        if (!value.equals(file.getAbsolutePath())) {
            WizardFrame
                    .showInfo(
                            Scenario.getInstance().getLocalizedString(
                                    "error_attention"),
                            "<html>"
                                    + Scenario.getInstance().getLocalizedString(
                                    "att_full_path") + "<p>"
                                    + file.getAbsolutePath() + "</html>");

        }
        // The storage becomes the helper's current one, and its absolute path is recorded, only
        // after every check above has passed.
        KeyStorageHelper.getInstance().init(keyStorage);
        RegistrationHelper.getClientInfo().setValue("keystore_path", file.getAbsolutePath(),
                "String");
    }

    @Override
    public void loadValue() {
        // No super.loadValue call is made, so no client value is read and the text is set only
        // from an initialized file storage.
        CharToken proto;
        // An initial text of "." selects a date mask; otherwise the initial text is the mask, with
        // a length limit when one is set, and an empty text allows any character.
        if (".".equals(getInitialText())) {
            proto = new DateMaskFormatter('.');
        } else {
            if (getMaxLength() == 0)
                proto = new CharToken(getInitialText());
            else
                proto = new CharToken(getInitialText(), getMaxLength());
            proto.setInverted(!"".equals(getInitialText()));
        }

        ((AliasTextField) getComponent()).setFormat(proto);

        if (KeyStorageHelper.getInstance().isFileStorageInited()) {
            FileStorage storage = KeyStorageHelper.getInstance()
                    .getFileStorage();
            String path = storage.getKeystorePath();
            setValue(path);
        }

    }
}
