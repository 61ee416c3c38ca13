/*
 * Helpers for controls that work with keys held on hardware tokens. They fill the
 * StorageTokenTable from keys found on connected devices, storing each key object with its row. To
 * log in, a chosen key's base key is placed in CryptoHelper and today's date is written to the
 * scenario. A signed test request is then authenticated by the server inside a dial-up session.
 * Failures inside the login are turned into a false result.
 */
package com.melrinia.registrator.controls;

import com.melrinia.awtx.ColoredItem;
import com.melrinia.awtx.LabeledItem;
import com.melrinia.registrator.AppConfig;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.primitives.StorageTokenTable;
import com.melrinia.security.ApplicationException;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.KeyStorageException;
import com.melrinia.security.PrivateKey;
import com.melrinia.security.SecurityCheckException;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.DevicePrivateKey;
import com.melrinia.security.token.LoginContext;
import com.melrinia.util.CodecUtils;
import com.melrinia.util.XmlElement;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.JButton;

/**
 * <p>Базовый класс для работы с ключами, размещенными на токенах. Для программных
 * ключей предназначен <code>AdminKey</code>.</p>
 */
public abstract class AdminTokenKey extends BaseControl {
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

    protected StorageTokenTable getStorageTokenTable() {
        return (StorageTokenTable) getOwner().getControl("StorageTokenTable");
    }

    /**
     * Returns "" when the form has no token table; otherwise the alias of the first selected row,
     * which requires a selection and is set only for devices that hold many keys.
     */
    protected String getTokenAlias() {
        StorageTokenTable table = (StorageTokenTable) getOwner().getControl("StorageTokenTable");
        if (table == null) return "";
        return (String) table.getSelectedRows()[0].getAttribute("alias");
    }

    /**
     * Таблица подключенных к системе электронных носителей на форме.
     *
     * @return таблица с подключенными носителями.
     */
    protected StorageTokenTable getSelectedTokenTable() {
        // Looks up the same StorageTokenTable control as getStorageTokenTable.
        return (StorageTokenTable) getOwner().getControl("StorageTokenTable");
    }

    /**
     * Заполнение таблицы ключами с подключенных носителей.
     *
     * @param table      таблица, куда будут добавлены ключи
     * @param privateKey найденные на носителях приватные ключи.
     */
    protected void fillTokenTable(StorageTokenTable table, PrivateKey[] privateKey) {
        // Cleared before the null check, so a null key array leaves the table empty.
        table.clearRows();
        LoginContext context = AppConfig.getLoginContext2();

        if (privateKey != null)
            for (int i = 0; i < privateKey.length; i++) {
                // The key pair id is shown as the decimal label text and also stored as the id
                // attribute.
                Long identificator = new Long(privateKey[i].getKeypairId());

                LabeledItem lable = new LabeledItem(identificator.toString());
                lable.setAttribute("id", identificator.toString());
                //Также заполняется алиас, если носитель это поддерживает
                if (AppConfig.getLoginContext2().getDevice().canContainManyKeys())
                    lable.setAttribute("alias", privateKey[i].getName());
                //Иначе заполняется статус носителя: текущий или новый
                else if (context.getDevice().canContainManyKeys()) lable.setAttribute("status", Scenario.getInstance().getLocalizedString("current_token"));
                else if (i == 1)
                    lable.setAttribute("status", new ColoredItem(Scenario.getInstance().getLocalizedString("new_token"), Color.gray));
                else lable.setAttribute("status", Scenario.getInstance().getLocalizedString("current_token"));
                // The key object itself is kept on the row so that a selection can be passed to
                // loginWithKey.
                lable.setAttribute("privateKey", privateKey[i]);

                table.setValue(lable);
            }
    }

    /**
     * Вход в систему ключом, размещенным на токене.
     *
     * @param key приватный ключ, используемый для аутентификации.
     * @return <code>true</code> если аутентификация успешна.
     */
    protected boolean loginWithKey(PrivateKey key) {
        // The key must be a DevicePrivateKey; this cast happens outside the try, so another key
        // type throws to the caller.
        DevicePrivateKey privateKey = (DevicePrivateKey) key;
        CryptoHelper.setPrivateKey(privateKey.getBaseKey());

        //Сохраняем в сценарий текущую дату
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

        // Stores today's date, formatted as two-digit day and month with a four-digit year, under
        // scenario key 1.
        Scenario.getInstance().setKeyValue("1", dateFormat.format(new Date()));

        // Any exception, including the rethrown device error from signing, becomes false.
        try {
            if (verifyLoginKey())
                return true;

        }
        catch (Exception e) {
            return false;
        }
        return false;
    }

    private boolean verifyLoginKey() {
        // Without a connection the server is never asked and the login fails.
        if (!AppConfig.ensureDialupConnected()) {
            return false;
        }
        try {
            return RegistrationHelper.authenticateClient(buildSignedTestRequest());
        }
        finally {
            // The dial-up line is hung up even when authentication throws.
            AppConfig.hangUpIfDialup();
        }
    }

    private XmlElement buildSignedTestRequest() {
        // Uses the key that loginWithKey has just placed in CryptoHelper.
        PrivateKey privateKey = CryptoHelper.getPrivateKey();
        byte[] nonce = new byte[32];

        byte[] signature = null;
        try {
            if (false) {
                throw (SecurityCheckException) null;
            }
            signature = privateKey.getSignEngine().sign(nonce);
        }
        catch (DeviceException e) {
            // A device error is shown to the user on the main frame and then rethrown to stop the
            // login.
            ApplicationException ée = new ApplicationException(e);
            ée.show(WizardFrame.getFrame());
            throw ée;
        }
        catch (KeyStorageException e) {
            e.printStackTrace();
        }
        catch (SecurityCheckException e) {
            e.printStackTrace();
        }

        XmlElement client = new XmlElement();
        client.setName("Client");
        XmlElement testKey = new XmlElement();
        testKey.setName("TestKey");
        // The key pair id is sent as a decimal string, the same form fillTokenTable shows in the
        // id column.
        testKey.setAttribute("identificator", String.valueOf(privateKey.getKeypairId()));
        testKey.setAttribute("message", CodecUtils.bytesToHex(nonce));
        testKey.setAttribute("signature", CodecUtils.bytesToHex(signature));

        client.addChild(testKey);
        return client;
    }
}
