/*
 * Wraps one native signer session and turns each Java call into a single command sent through a
 * transmitter bound to that session's id. The Java side keeps no keystore, key or digest state.
 * Signing, key and digest calls carry no store or key identifier, so they rely on selections made
 * earlier in the same session. Binary values cross the boundary as hex strings, converted with
 * ByteConverter.
 */
package com.melrinia.signer;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import com.melrinia.signer.entities.AlgorithmParams;
import com.melrinia.signer.entities.DigestAlgorithm;
import com.melrinia.signer.entities.EnvInfoParam;
import com.melrinia.signer.entities.KeyPressResult;
import com.melrinia.signer.entities.KeystoreInfo;
import com.melrinia.signer.entities.KeystoreType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {

    private final NativeTransmitter transmitter;

    /**
     * The constructor immediately sends ALLOW_LEGACY_MODE, so a failing native call makes
     * construction itself throw.
     */
    Session(NativeTransmitter transmitter) {
        this.transmitter = transmitter;
        transmitter.sendRequest(new Request2(SignerCommand.ALLOW_LEGACY_MODE));
    }

    /**
     * The filters go as one array under the filter key; with no arguments an empty array is sent.
     */
    public List<String> getAvailableCrypto(String... filters) {
        return transmitter.sendTypedRequest(
                new Request2(SignerCommand.AVAILABLE_CRYPTO, Collections.singletonMap("filter", filters)),
                new TypeToken<List<String>>() {});
    }

    public String getCryptoTypeVersion(String cryptoType) {
        return transmitter.sendRequest(new Request2(SignerCommand.CRYPTOTYPE_VERSION, Collections.singletonMap("cryptoType", cryptoType)));
    }

    public List<KeystoreInfo> listKeystores(KeystoreType type) {
        // The store type is sent to the native side as its code, not as the enum name.
        Request2 request = new Request2(SignerCommand.KEY_STORE_LIST, Collections.singletonMap("type", type.getCode()));
        return transmitter.sendTypedRequest(request, new TypeToken<List<KeystoreInfo>>() {});
    }

    public KeystoreInfo setKeystore(KeystoreType type, String id) {
        return selectKeystore(type, id, false);
    }

    public KeystoreInfo createKeystore(KeystoreType type, String id) {
        return selectKeystore(type, id, true);
    }

    public void setPin(String pin) {
        transmitter.sendRequest(new Request2(SignerCommand.SET_PIN, Collections.singletonMap("pinCode", pin)));
    }

    public KeystoreInfo getKeystoreInfo() {
        return transmitter.sendTypedRequest(new Request2(SignerCommand.KEYSTORE_INFO), new TypeToken<KeystoreInfo>() {});
    }

    public void forgetKeystore() {
        transmitter.sendRequest(new Request2(SignerCommand.FORGET_KEY_STORE));
    }

    public List<KeyInfo> listKeys() {
        return transmitter.sendTypedRequest(new Request2(SignerCommand.GET_KEYS), new TypeToken<List<KeyInfo>>() {});
    }

    public void setKey(String alias) {
        transmitter.sendRequest(new Request2(SignerCommand.SET_KEY_BY_ALIAS, Collections.singletonMap("keyAlias", alias)));
    }

    public void setKeyPassword(String password) {
        transmitter.sendRequest(new Request2(SignerCommand.SET_KEY_PASSWORD, Collections.singletonMap("password", password)));
    }

    public KeyInfo getKeyInfo() {
        return transmitter.sendTypedRequest(new Request2(SignerCommand.KEY_INFO), new TypeToken<KeyInfo>() {});
    }

    public byte[] getPublicKey() {
        // The key arrives as a hex string and is decoded to raw bytes.
        String key = transmitter.sendRequest(new Request2(SignerCommand.GET_PUBLIC_KEY));
        return ByteConverter.fromHex(key);
    }

    public String createNewKey(String keyAlias, AlgorithmParams params, int systemId) {
        Map<String, Object> map = new HashMap<>();
        map.put("keyAlias", keyAlias);
        map.put("oid", params.getOid());
        map.put("signAlgorithmOid", params.getSignAlgorithmOid());
        map.put("systemId", systemId);
        return transmitter.sendRequest(new Request2(SignerCommand.CREATE_NEW_KEY, map));
    }

    public KeyPressResult sendKeyPressEvent(int keyCode) {
        // A key code of 0 is sent as null rather than 0; singletonMap accepts a null value.
        Request2 request = new Request2(SignerCommand.KEY_PRESS, Collections.singletonMap("code", keyCode == 0 ? null : keyCode));
        return transmitter.sendTypedRequest(request, new TypeToken<KeyPressResult>() {});
    }

    public void setExternalKeyId(long id) {
        // Sent as a decimal string rather than a number, so 42 becomes "42".
        transmitter.sendRequest(new Request2(SignerCommand.SET_EXTERNAL_KEY_ID, Collections.singletonMap("externalKeyId", String.valueOf(id))));
    }

    public void changePin(String newPin) {
        transmitter.sendRequest(new Request2(SignerCommand.CHANGE_PIN, Collections.singletonMap("newPin", newPin)));
    }

    public void changeKeyAlias(String newKeyAlias) {
        Request2 request = new Request2(SignerCommand.CHANGE_KEY_ALIAS, Collections.singletonMap("newKeyAlias", newKeyAlias));
        transmitter.sendRequest(request);
    }

    public void changeKeyPassword(String newKeyPassword) {
        Request2 request = new Request2(SignerCommand.CHANGE_KEY_PASSWORD, Collections.singletonMap("newKeyPassword", newKeyPassword));
        transmitter.sendRequest(request);
    }

    public void deleteKey() {
        transmitter.sendRequest(new Request2(SignerCommand.DELETE_KEY));
    }

    public void forgetKey() {
        transmitter.sendRequest(new Request2(SignerCommand.FORGET_KEY));
    }

    public String cmsSign(byte[] data) {
        // The data is hex-encoded before sending, and the native reply string is returned as is.
        return transmitter.sendRequest(new Request2(SignerCommand.CMS_SIGN, Collections.singletonMap("dataForSign", ByteConverter.toHex(data))));
    }

    public String cmsSign(SignData data) {
        // Writes dataForSign and format into the map returned by getSignProperties itself, not
        // into a copy.
        Map<String, Object> loc = data.getSignProperties();
        loc.put("dataForSign", data.getData());
        loc.put("format", data.getDataFormat().toString());
        return transmitter.sendRequest(new Request2(SignerCommand.CMS_SIGN, loc));
    }

    public void initDigest(DigestAlgorithm alg) {
        transmitter.sendRequest(new Request2(SignerCommand.DIGEST_INIT, Collections.singletonMap("algorithmOid",alg.getOid())));
    }

    public void updateDigest(byte[] data) {
        // Each chunk is hex-encoded; since the only link between the digest calls is the session
        // id, init, updates and final must use the same session.
        transmitter.sendRequest(new Request2(SignerCommand.DIGEST_UPDATE, Collections.singletonMap("data", ByteConverter.toHex(data))));
    }

    public String finalizeDigest() {
        return transmitter.sendRequest(new Request2(SignerCommand.DIGEST_FINAL));
    }

    public String envInfo(EnvInfoParam ...commands) {
        // Each parameter is reduced to its code, and the reply is requested as a raw JSON tree and
        // rendered as text.
        Object[] cmdIds = Arrays.stream(commands).map(EnvInfoParam::getCode).toArray();
        Request2 request2 = new Request2(SignerCommand.ENV_INFO, Collections.singletonMap("commandIds", cmdIds));
        return ByteConverter.toText(transmitter.sendTypedRequest(request2, new TypeToken<JsonElement>() {}));
    }

    public byte[] getRandomBytes(int countBytes) {
        String bytes = transmitter.sendRequest(new Request2(SignerCommand.GET_RANDOM_BYTES, Collections.singletonMap("countBytes", countBytes)));
        return ByteConverter.fromHex(bytes);
    }

    public boolean setTrustSignFontSize(int fontSize) {
        // The result is cast and unboxed, so a reply that is not a boolean throws at this line.
        return transmitter.sendRequest(new Request2(SignerCommand.SET_TRUST_SIGN_FONT_SIZE, Collections.singletonMap("fontSize", fontSize)));
    }

    public void close() {
        // Nothing here marks the session as closed; later calls still send the old session id.
        transmitter.sendRequest(new Request2(SignerCommand.CLOSE_SESSION));
    }

    /**
     * setKeystore and createKeystore send the same command and differ only in the createNewStore
     * flag.
     */
    private KeystoreInfo selectKeystore(KeystoreType type, String id, boolean createNewStore) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("type", type.getCode());
        map.put("createNewStore", createNewStore);
        return transmitter.sendTypedRequest(new Request2(SignerCommand.SET_KEYSTORE, map), new TypeToken<KeystoreInfo>() {});
    }

}
