/*
 * Maps each native signer command to the integer code that NativeTransmitter sends as the request
 * id.
 */
package com.melrinia.signer;

enum SignerCommand {

    /**
     * Grouped by code range: control commands first, then keystore, key, signing, digest,
     * certificate, dialog, file, environment and X.509/CMS commands.
     */
    GET_PLUGIN_INFO(0x05),
    ALLOW_LEGACY_MODE(0x08),
    OPEN_SESSION(0xa),
    CLOSE_SESSION(0x0b),
    GET_PROPERTIES(0xc),
    SET_PROPERTIES(0xd),
    SET_LOAD_LIBRARY_FOLDER(0xf),
    AVAILABLE_CRYPTO(0x97),
    CRYPTOTYPE_VERSION(0x9b),
    KEY_STORE_LIST(0x6f),
    SET_KEYSTORE(0x6d),
    KEYSTORE_INFO(0x6c),
    FORGET_KEY_STORE(0x6a),
    SET_PIN(0x68),
    CHANGE_PIN(0x69),
    GET_KEYS(0x78),
    SET_KEY_BY_ALIAS(0x7a),
    SET_KEY_PASSWORD(0x7c),
    GET_PUBLIC_KEY(0x7d),
    FORGET_KEY(0x7e),
    KEY_INFO(0x7f),
    CREATE_NEW_KEY(0x82),
    KEY_PRESS(0x83),
    SET_EXTERNAL_KEY_ID(0x84),
    CHANGE_KEY_PASSWORD(0x85),
    CHANGE_KEY_ALIAS(0x86),
    DELETE_KEY(0x87),
    RAW_SIGN(0x8b),
    SET_TRUST_SIGN_FONT_SIZE(0x8e),
    CMS_SIGN(0x8f),
    GROUP_CMS_SIGN(0x90),
    DIGEST_INIT(0x91),
    DIGEST_UPDATE(0x92),
    DIGEST_FINAL(0x93),
    DIGEST(0x94),
    PARSE_SIGN(0x95),
    GET_RANDOM_BYTES(0x96),
    CONFIRM_BY_MAC_TOKEN(0x99),

    CSP_READERS_LIST(0x70),

    IMPORT_CERTIFICATE(0xaa),
    DELETE_CERTIFICATE(0xab),
    CERTIFICATE_LIST(0xac),
    PARSE_CERTIFICATE(0xad),
    SET_KEY_BY_CERTIFICATE(0xae),
    CREATE_CERT_REQUEST(0xaf),
    VERIFY_SIGN(0xb0),
    SIGN_CERT_REQUEST(0xb3),
    VERIFY_CERTIFICATE(0xb4),
    INSTALL_CERTIFICATE_TO_SYSTEM_STORE(0xb5),
    CREATE_SELF_SIGNED_CERTIFICATE(0xb6),
    PARSE_PKCS10(0xb8),

    OPEN_FILE_DIALOG(0xc8),
    SELECT_FOLDER(0xc9),
    SHOW_CERTIFICATE_INFO(0xca),

    SAVE_FILES(0x12d),
    READ_FILES(0x12e),
    FIND_FILES(0x12f),
    DELETE_FILES(0x130),
    GET_CLIENT_PROPERTIES(0x131),

    ENV_INFO(0x191),

    X509_LIST(0x1f4),
    X509_SIGN(0x1f5),
    CMS_ENCRYPT(0x1f6),
    CMS_DECRYPT(0x1f7),
    AUTHENTICATE(0x1f8);


    /**
     * Sent to the native side as is, so changing a value changes which command the native side
     * receives.
     */
    int code;

    public static SignerCommand[] getAll() {
        // Each call returns a new array, so callers cannot affect the enum's own order.
        return values().clone();
    }

    public static SignerCommand fromName(String name) {
        // Matches the exact constant name; an unknown name throws IllegalArgumentException and
        // null throws NullPointerException.
        return Enum.valueOf(SignerCommand.class, name);
    }

    SignerCommand(int code) {
        this.code = code;
    }

}
