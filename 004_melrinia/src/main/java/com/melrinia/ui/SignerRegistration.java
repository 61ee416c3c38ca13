package com.melrinia.ui;

import com.melrinia.signer.MelriniaSignerSession;
import com.melrinia.signer.entities.KeyInfo;
import com.melrinia.signer.entities.KeystoreType;
import com.melrinia.util.XmlElement;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers a user of the ticker with the bank by a key: the login is signed with the key (in
 * the signer session), then sent to the ticker server, which answers the user's id; the ticker
 * password is then set (or changed) for that id.
 */
public class SignerRegistration {

    private static final String REGISTER_PATH = "/uticker/RegisterKey";
    private static final String PASSWORD_PATH = "/uticker/SetPassword";

    private final MelriniaSignerSession session;
    private String login;
    private byte[] signature;
    private String result;

    public SignerRegistration(MelriniaSignerSession session) {
        this.session = session;
    }

    /** Sends the signed login to the server (once) and returns the user's id it answers. */
    public String getResult() throws IOException {
        if (result == null) {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("LOGIN", login);
            headers.put("SIGN", TextUtils.toHex(signature));
            XmlElement answer = TickerApplication.getInstance().httpClient.post(REGISTER_PATH, headers);
            result = answer.getAttribute("ID");
        }
        return result;
    }

    /** Signs the login by the first key of the key store (a key file, or the id of a token). */
    public void register(String login, String keystore, String pin, String password) throws Exception {
        KeystoreType type = new File(keystore).isFile() ? KeystoreType.FILE_KEY_STORE : KeystoreType.HW_DEVICE;
        openKeystore(type, keystore, pin);
        List<KeyInfo> keys = session.listKeys();
        if (keys.isEmpty()) {
            throw new IllegalStateException("no key in " + keystore);
        }
        session.setKey(String.valueOf(keys.get(0).getId()));
        sign(login, password);
    }

    /** Signs the logged in user's login by the chosen key ("file" or "mskey" store). */
    public void configure(String keystore, String keyId, String password, String storageMode) throws Exception {
        openKeystore("file".equals(storageMode) ? KeystoreType.FILE_KEY_STORE : KeystoreType.HW_DEVICE, keystore, null);
        session.setKey(keyId);
        sign(TickerApplication.getInstance().getStatusHandler().getKey(), password);
    }

    /** Sets the ticker password of the registered user; the answer holds login and end_date. */
    public XmlElement verify(char[] password) throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("ID", result);
        headers.put("LOGIN", login);
        headers.put("PASS", TextUtils.toHex(TextUtils.toBytes(password)));
        return TickerApplication.request(PASSWORD_PATH, headers);
    }

    /** Changes the ticker password of the user with the given id. */
    public XmlElement changePassword(String uid, char[] oldPassword, char[] newPassword) throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("ID", uid);
        headers.put("OLD_PASS", TextUtils.toHex(TextUtils.toBytes(oldPassword)));
        headers.put("PASS", TextUtils.toHex(TextUtils.toBytes(newPassword)));
        return TickerApplication.request(PASSWORD_PATH, headers);
    }

    private void openKeystore(KeystoreType type, String keystore, String pin) {
        session.forgetKeystore();
        session.setKeystore(type, keystore);
        if (pin != null && pin.length() != 0) {
            session.setPin(pin);
        }
    }

    private void sign(String login, String password) throws UnsupportedEncodingException {
        session.setKeyPassword(password);
        this.signature = session.cmsSign(login.getBytes("Cp1251"));
        this.login = login;
        this.result = null;
    }
}
