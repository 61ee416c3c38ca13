/*
 * Shared helpers for controls that work with file-based client keys. One of two storage tables is
 * chosen by selection, and the file path from the matching form field loads the KeyStorageHelper
 * singleton, which later calls then read from. The user enters a key password; the decrypted
 * private key is placed in CryptoHelper, and a signed test request is authenticated by the server
 * inside a dial-up session. Further helpers fill a table from the loaded storage, ask about alias
 * clashes and refuse a read-only keystore file.
 */
package com.melrinia.registrator.controls;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.registrator.AppConfig;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.primitives.FormField;
import com.melrinia.registrator.primitives.StorageTable;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.file.FileStorage;
import com.melrinia.security.file.FileStorageLoader;
import com.melrinia.util.CodecUtils;
import com.melrinia.util.XmlElement;

import java.io.File;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.JButton;

/**
 * <p>Базовый класс для работы с программными клиентскими ключами. Объединяет общие
 * для них вспомогательные методы.</p>
 */
public abstract class AdminKey extends BaseControl {
    protected JButton button = new JButton();

    @Override
    public AbstractButton getButton() {
        return button;
    }

    @Override
    public void register() {
        super.register();

        // Subclass buttons start disabled until the owner's button refresh enables them.
        setButtonEnabled(false);
    }

    /**
     * Reopens the active storage, which can show a warning and reinitialises KeyStorageHelper;
     * returns "" when no table has a selection, otherwise the Name of the first selected row.
     */
    protected String getFirstKeyName() {
        StorageTable table = openActiveStorage();
        if (table == null) return "";
        return (String) table.getSelectedRows()[0].getAttribute("Name");
    }

    /**
     * Signs with whatever key CryptoHelper currently holds, so checkKeyPassword must set that key
     * first. The result is a Client element with one TestKey child carrying the key pair id and
     * the hex message and signature.
     */
    protected XmlElement buildSignedTestRequest() {
        byte[] nonce = new byte[32];
        byte[] signature = CryptoHelper.getPrivateKey().getSignEngine().sign(nonce);

        XmlElement client = new XmlElement();
        client.setName("Client");
        XmlElement testKey = new XmlElement();
        testKey.setName("TestKey");
        testKey.setAttribute("identificator", CryptoHelper.getPrivateKey().getStringKeypairId());
        testKey.setAttribute("message", CodecUtils.bytesToHex(nonce));
        testKey.setAttribute("signature", CodecUtils.bytesToHex(signature));

        client.addChild(testKey);
        return client;
    }

    /**
     * Получение первой таблицы экземпляров клиентских ключей.
     *
     * @return первая таблица ключей.
     */
    protected StorageTable getFirstStorageTable() {
        return (StorageTable) getOwner().getControl("FirstStorageTable");
    }

    /**
     * Получение второй таблицы экземпляров клиентских ключей.
     *
     * @return вторая таблица ключей.
     */
    protected StorageTable getSecondStorageTable() {
        return (StorageTable) getOwner().getControl("SecondStorageTable");
    }

    /**
     * The first table wins when both have a selection; 0 means neither does.
     */
    private int getActiveStorageIndex() {
        if (getFirstStorageTable().hasSelection())
            return 1;
        if (getSecondStorageTable().hasSelection())
            return 2;
        return 0;
    }

    /**
     * Проверка действительности пароля к приватному ключу.
     * <p/>
     * <p>Пароль проверяется соединением с сервером и отсылкой тестового запроса.</p>
     *
     * @param storageTable    таблица хранилищ, ключ которого проверяется.
     * @param keyPasswordChar пароль к ключу
     * @return <code>true</code> если проверка успешна пароль подходит.
     */
    protected boolean checkKeyPassword(StorageTable storageTable, char[] keyPasswordChar) {
        //Считываем и расшифровываем приватный ключ
        CryptoHelper.setPrivateKey(KeyStorageHelper.getInstance().getKeyStorage().getPrivateKey((String) storageTable.getSelectedRows()[0].getAttribute("Name"),
                keyPasswordChar));

        // Without a connection the server is never asked and the check fails, although the
        // decrypted key stays set in CryptoHelper.
        if (!AppConfig.ensureDialupConnected()) {
            return false;
        }

        try {
            return RegistrationHelper.authenticateClient(buildSignedTestRequest());
        } finally {
            // The dial-up line is hung up even when authentication throws.
            AppConfig.hangUpIfDialup();
        }
    }

    /**
     * Открывает выбранное в данный момент пользователем клиентское хранилище ключей.
     *
     * @return таблица с ключами или <code>null</code>, если хранилище не выбрано.
     */
    protected StorageTable openActiveStorage() {
        StorageTable storageTable = null;
        String fileName = null;

        // Maps the selected table to the form field holding its keystore file path.
        switch (getActiveStorageIndex()) {
            case 1:
                storageTable = getFirstStorageTable();
                fileName = "FirstFileName";
                break;
            case 2:
                storageTable = getSecondStorageTable();
                fileName = "SecondFileName";
                break;
            default:
                // No selection: the user is warned and callers receive null.
                WizardFrame.showWarning(
                        Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
                        Scenario.getInstance().getLocalizedString("key_manager_error_choose_key")
                );
                return null;
        }

        String path = (String) ((FormField) getOwner().getControl(fileName)).getValue2();
        // Loads the storage file at the path typed into the chosen FirstFileName or SecondFileName
        // field.
        FileStorage fileStorage = FileStorageLoader.getFileStorage(path, null);
        // Shared state: every later KeyStorageHelper call, including fillKeyTable and
        // checkKeystoreWritable, works on this file until the next call here.
        KeyStorageHelper.getInstance().init(fileStorage);

        return storageTable;
    }

    //Открывается диалог ввода пароля к ключу, после чего ключ выбранного
    //хранилища проверяется на сервере
    protected StorageTable unlockKeyStorage() {
        StorageTable table = openActiveStorage();
        if (table == null) {
            return null;
        }

        // The dialog title key is built from the control name, so a control named X reads
        // key_manager_X_dialog. getFirstKeyName opens the same storage a second time to fetch the
        // key name shown to the user.
        KeyPasswordDialog keyDialog = new KeyPasswordDialog(WizardFrame.getFrame(),
                Scenario.getInstance().getLocalizedString("key_manager_" + getName2() + "_dialog"),
                getFirstKeyName(),
                getOwner().getContainer());

        // A null password means the user cancelled, so nothing is checked.
        if (keyDialog.getPassword() == null) return null;

        try {
            // The table is returned only when the server accepts the signed request.
            if (checkKeyPassword(table, keyDialog.getPassword()))
                return table;
            else
                return null;
        }
        catch (Exception e) {
            // Any failure, such as a wrong password or a connection error, is only printed and
            // yields null like a rejection.
            e.printStackTrace();
            return null;
        }
    }

    //Таблица заполняется всеми ключами этого хранилища
    protected void fillKeyTable(StorageTable table) {
        // Names and ids are read as two parallel lists and paired by position, so both must have
        // the same order and length.
        Enumeration names = KeyStorageHelper.getInstance().getKeyStorage().getKeyNames().elements();
        Enumeration identificators = KeyStorageHelper.getInstance().getKeyStorage().getStringKeyIds().elements();
        // The table is cleared first, so it ends up showing only the keys of the current storage.
        table.clearRows();

        while (names.hasMoreElements()) {
            // Each item gets an empty label and carries the key's data in the Name and Id
            // attributes.
            LabeledItem lable = new LabeledItem("", "");
            lable.setAttribute("Name", names.nextElement());
            lable.setAttribute("Id", identificators.nextElement());

            table.setValue(lable);
        }
    }

    //Проверяет все ключи в хранилище на уникальность алиаса, при совпадении спрашивает пользователя
    protected boolean isAliasTaken(String alias) {
        Enumeration names = KeyStorageHelper.getInstance().getKeyStorage().getKeyNames().elements();
        while (names.hasMoreElements()) {
            // Returns true only if a stored name matches and the user's answer is not 0. An answer
            // of 0 continues the scan, so a later duplicate name asks again.
            if (alias.equals(names.nextElement()) && WizardFrame.askYesNo(
                    Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
                    Scenario.getInstance().getLocalizedString("key_manager_error_key_whith_alias") + " " + alias + " " +
                            Scenario.getInstance().getLocalizedString("key_manager_error_already_contented")) != 0)
                return true;
        }
        // Reached when no name matches or every prompt was answered with 0. The alias must be
        // non-null.
        return false;
    }

    protected void checkKeystoreWritable() {
        // Uses the path of the storage loaded by the last openActiveStorage call.
        File keystoreFile = new File(KeyStorageHelper.getInstance().getFileStorage().getKeystorePath());
        // A file that does not exist yet passes; only an existing file without write permission is
        // refused.
        if (keystoreFile.exists() && !keystoreFile.canWrite()) {
            WizardFrame.showWarning(
                    Scenario.getInstance().getLocalizedString("error"),
                    Scenario.getInstance().getLocalizedString("read_only_file"));
            // The exception aborts the caller's operation after the user has been warned.
            throw new IllegalArgumentException("file readOnly");
        }
    }
}
