/*
 * Wraps a native PKCS#11 module through the JDK's internal wrapper and binds it to one slot and
 * one session held in fields, so most calls pass the stored session handle themselves. The
 * constructor finds the module, either as a copy from NarSystem or by searching java.library.path
 * and copying it to a temp file, and then initializes it. Objects on the token are found by
 * templates of class plus a two-byte CKA_ID or a hex label, and found handles are cached under a
 * "class:id" key. Per-key metadata is stored as Base64 in the private key's label, with a data
 * object labelled by the hex key id as a fallback for reading and writing. pkcs11SlotId and
 * sessionId start at -1, and checkInitialized and checkSessionOpen reject those values.
 */
package com.melrinia.security.scard;

import com.melrinia.jni.NarSystem;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_NOTIFY;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * An instance holds a single slot and a single session at a time in mutable fields, and no method
 * here synchronizes access to them.
 */
public class PKCS11Wrapper {

    private final static Logger logger = Logger.getLogger(PKCS11Wrapper.class.getName());

    /**
     * Assigned only in the constructor; checkInitialized treats null as not initialized.
     */
    protected PKCS11 engine;
    
    /**
     * -1 means no open session; C_OpenSession sets it, C_CloseSession resets it, and
     * checkSessionOpen tests for a negative value.
     */
    protected long sessionId = -1;

    /**
     * Stays -1 until set to a slot; C_GetTokenInfo() and C_OpenSession pass whatever value is
     * stored, and checkInitialized rejects negatives.
     */
    protected long pkcs11SlotId = -1;

    /**
     * Only used as the message argument of the SmartCardException thrown by the check methods.
     */
    protected String tokenName;

    /** Начальное значение вендорских кодов ошибок
     */
    public static final long CKR_VENDOR_DEFINED = 0x80000000L;

    // ---------------------- значения, определяющие вендора ------------------/

    public static final long NSSCK_VENDOR_PKCS11_RU_TEAM = 0xd4321000L;

    /**
     * Base for the vendor values below, which add small offsets to it: for example,
     * CKK_GOSTR3410_512 is 0xd4321000 + 3 = 0xd4321003.
     */
    public static final long CK_VENDOR_PKCS11_RU_TEAM_TK26 = NSSCK_VENDOR_PKCS11_RU_TEAM + 0;

    // --------------------------------GOST11 ------------------------------/

    /** Vendor defined key type */
    public static final long CKK_GOSTR3410_512 = CK_VENDOR_PKCS11_RU_TEAM_TK26 + 3;

    /** GOST key pair generation mechanism */
    public static final long CKM_GOSTR3410_KEY_PAIR_GEN = 0x1200L;

    /** GOST signature mechanism */
    public static final long CKM_GOSTR3410 = 0x1201L;

    /** Key attribute, GOST R 34.10 parameter set */
    public static final long CKA_GOSTR3410_PARAMS = 0x250L;

    /** Key attribute, a hash function to use */
    public static final long CKA_GOSTR3411_PARAMS = 0x251L;

    /** Key attribute, GOST 28147-89 parameter set */
    public static final long CKA_GOST28147_PARAMS = 0x252L;

    // --------------------------------GOST12-------------------------------/

    public static final long CKM_GOSTR3410_512_KEY_PAIR_GEN = CK_VENDOR_PKCS11_RU_TEAM_TK26 + 5;

    /**
     * 0xd4321000 + 6 = 0xd4321006; the matching key-pair generator above sits at offset 5.
     */
    public static final long CKM_GOSTR3410_512 = CK_VENDOR_PKCS11_RU_TEAM_TK26 + 6;

    /**
     * The offsets here are hex, so +0x12 gives 0xd4321012 and the 512-bit variant below is
     * 0xd4321013.
     */
    public static final long CKM_GOSTR3411_12_256 = CK_VENDOR_PKCS11_RU_TEAM_TK26 + 0x12;

    public static final long CKM_GOSTR3411_12_512 = CK_VENDOR_PKCS11_RU_TEAM_TK26 + 0x13;

    /**
     * Unlike the 2012 digest mechanisms above, this value is not an offset from the vendor base.
     */
    public static final long CKM_GOSTR3411 = 0x1210L;

    /** СК Курьер:
     * A params OID tc26-gost-3410-2012-512
     */
    public static final CK_ATTRIBUTE GOST3410_2012_TC26_A =
        new CK_ATTRIBUTE(CKA_GOSTR3410_PARAMS, new byte[]{6, 9, 42, (byte)133, 3, 7, 1, 2, 1, 2, 1});

    /** СК Курьер: B params OID tc26-gost-3410-2012-512 */
    public static final CK_ATTRIBUTE GOST3410_2012_TC26_B =
        new CK_ATTRIBUTE(CKA_GOSTR3410_PARAMS, new byte[]{6, 9, 42, (byte)133, 3, 7, 1, 2, 1, 2, 2});

    /** Crypto PRO GOST R 34.10-2001 Parameter Set A: 1.2.643.2.2.35.1 */
    public static final CK_ATTRIBUTE GOST3410_2001_CRYPTOPRO_A =
            new CK_ATTRIBUTE(CKA_GOSTR3410_PARAMS, new byte[]{06,07,0x2A,(byte)0x85,0x03,0x02,0x02,0x23,0x01});

    /** Crypto PRO GOST R 34.10-2001 Parameter Set B: 1.2.643.2.2.35.2 */
    public static final CK_ATTRIBUTE GOST3410_2001_CRYPTOPRO_B =
            new CK_ATTRIBUTE(CKA_GOSTR3410_PARAMS, new byte[]{06,07,0x2A,(byte)0x85,0x03,0x02,0x02,0x23,0x02});

    /** Crypto PRO GOST R 34.10-2001 Parameter Set C: 1.2.643.2.2.35.3 */
    public static final CK_ATTRIBUTE GOST3410_2001_CRYPTOPRO_C =
            new CK_ATTRIBUTE(CKA_GOSTR3410_PARAMS, new byte[]{06,07,0x2A,(byte)0x85,0x03,0x02,0x02,0x23,0x03});

    /**  CryptoPro GOST R 34.11-94: 1.2.643.2.2.30.1 */
    public static final CK_ATTRIBUTE GOST3411_1994_CRYPTOPRO_H =
        new CK_ATTRIBUTE(CKA_GOSTR3411_PARAMS, new byte[]{06,07,0x2A,(byte)0x85,0x03,0x02,0x02,0x1E,0x01});

    /** ГОСТ Р 34.11-2012 256-битный OID: 1.2.643.7.1.1.2.2 */
    public static final CK_ATTRIBUTE GOST3411_2012_256_ALG =
        new CK_ATTRIBUTE(CKA_GOSTR3411_PARAMS, new byte[]{06,8,0x2A,(byte)0x85,0x03, 0x07, 0x01, 0x01, 0x02, 0x02});


    /** ГОСТ Р 34.11-2012 512-битный OID: 1.2.643.7.1.1.2.3 */
    public static final CK_ATTRIBUTE GOST3411_2012_512_ALG = 
        new CK_ATTRIBUTE(CKA_GOSTR3411_PARAMS, new byte[]{06,8,0x2A,(byte)0x85,0x03,0x07,0x01,0x01,0x02,0x03});

    /**
     * Static table from PKCS#11 return-code names to four-character codes, in the same form as the
     * "0001" and "0003" strings given to SmartCardException. It is filled once at class load and
     * shared by every instance.
     */
    protected static Properties pkcs11CodeMap = new Properties();
    static {

        pkcs11CodeMap.setProperty("CKR_PIN_INCORRECT", "00A0");

        pkcs11CodeMap.setProperty("CKR_PIN_LEN_RANGE", "00A2");

        pkcs11CodeMap.setProperty("CKR_PIN_LOCKED", "00A4");

        pkcs11CodeMap.setProperty("CKR_DEVICE_MEMORY", "0031");
    }

    /** Cache for object handles.
     */
    private Hashtable objectHandles = new Hashtable();

    /** Cache for private key handles of generated key pairs.
     */
    private Hashtable keyPairHandles = new Hashtable();

    /**
     * Looks for the module in two places: first a copy from NarSystem, and then, if that gave no
     * file, a search of java.library.path. A module found by the search is copied to a temp file,
     * so the engine loads the copy. An IOException or PKCS11Exception from copying or
     * initialization is logged and rethrown as SmartCardException.
     */
    PKCS11Wrapper(String libraryName) {

        File file = null;

        try {

            // An IOException here is only logged, leaving file null so that the search below still
            // runs; a null result leads to the same path.
            file = NarSystem.getLibraryCopy(PKCS11Wrapper.class, libraryName);

        } catch (IOException ex) {

            logger.log(Level.WARNING, "Unable to copy library from resources: {0}", ex.getMessage());
        }

        try {

            if (file == null) {

                File libFile = findLibraryFile(libraryName);

                if (null == libFile) {

                    // Code 0003 with the library name means neither source gave a file.
                    // SmartCardException is unchecked here, so the IOException and PKCS11Exception
                    // catch blocks below do not wrap it.
                    throw new SmartCardException("0003", new Object[]{libraryName});
                }

                // createTempFile has already created an empty file, which is why the copy needs
                // REPLACE_EXISTING; a null suffix gives the default .tmp extension.
                Path tempFile = Files.createTempFile(libraryName, null);

                Files.copy(libFile.toPath(), tempFile, StandardCopyOption.REPLACE_EXISTING);

                file = tempFile.toFile();

                // The temp copy is removed when the JVM exits normally, not when the engine is
                // released.
                file.deleteOnExit();
            }

            // An argument object with no fields set; the final false given to getInstance means
            // C_Initialize is called with it.
            CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
            
            engine = PKCS11.getInstance(file.getAbsolutePath(), "C_GetFunctionList", initArgs, false);

            // The result is only logged, but the call fails fast with a PKCS11Exception if the
            // module does not answer.
            CK_INFO info = engine.C_GetInfo();

            logger.log(Level.INFO, info.toString());

        } catch (IOException e) {

            logger.log(Level.SEVERE, null, e);

            throw new SmartCardException(e);

        } catch( PKCS11Exception e ) {

            logger.log(Level.SEVERE, null, e);

            throw new SmartCardException(e);

        }
    }

    public final long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {

        return engine.C_GetSlotList(tokenPresent);
    }

    /**
     * Uses the stored slot, so before one is assigned the module receives -1.
     */
    public final CK_TOKEN_INFO C_GetTokenInfo() throws PKCS11Exception {

        return C_GetTokenInfo(pkcs11SlotId);
    }

    public final CK_TOKEN_INFO C_GetTokenInfo( long pkcs11SlotId ) throws PKCS11Exception {

        return engine.C_GetTokenInfo(pkcs11SlotId);
    }

    /**
     * Overwrites sessionId, so a session already open stays open in the module unless
     * C_CloseSession ran first. The cleared cache drops handles recorded under the earlier
     * session.
     */
    public final void C_OpenSession(long flags, Object pApplication, CK_NOTIFY Notify) throws PKCS11Exception {

        sessionId = engine.C_OpenSession(pkcs11SlotId, flags, pApplication, Notify);

        objectHandles.clear();
    }

    /**
     * The cache is cleared before the native close, so it is emptied even if the close throws;
     * sessionId is reset only after a successful close.
     */
    public final void C_CloseSession() throws PKCS11Exception {

        objectHandles.clear();

        engine.C_CloseSession(sessionId);

        sessionId = -1;
    }

    public final CK_SESSION_INFO C_GetSessionInfo() throws PKCS11Exception {

        return engine.C_GetSessionInfo(sessionId);
    }
    
    /**
     * Clearing keyPairHandles on login and on logout means private-key handles recorded by
     * C_GenerateKeyPair last for one login only. The PIN goes to the module in the byte-per-char
     * form built by toUtf8PinChars.
     */
    public final void C_Login(long userType, char[] pin ) throws PKCS11Exception {
        
        keyPairHandles.clear();
        
        engine.C_Login(sessionId, userType, toUtf8PinChars(pin));
    }

    /**
     * Encodes the PIN as UTF-8 and widens each byte into one char in the range 0..255. For
     * example, 'ж' (U+0436) becomes the two chars 0xD0 and 0xB6, while '1' stays 0x31. An empty
     * PIN gives an empty array.
     */
    private static char[] toUtf8PinChars(char[] pin) {

        byte[] bytes;
        try {
            bytes = new String(pin).getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Every JVM must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(ex);
        }
        char[] converted = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Casting the byte to int sign-extends it, so (byte)0xD0 becomes -48; the & 0xFF mask
            // restores 208.
            converted[i] = (char) (((int) bytes[i]) & 0xFF);
        }
        return converted;
    }

    public final void C_Logout() throws PKCS11Exception {

        keyPairHandles.clear();
        
        engine.C_Logout(sessionId);
    }

    public final void C_DestroyObject(long hObject) throws PKCS11Exception {

        engine.C_DestroyObject(sessionId, hObject);
    }
    
    /**
     * The wrapper returns the public-key handle at index 0 and the private-key handle at index 1.
     * Each is cached under its own template's class:id key, the public one in objectHandles and
     * the private one in keyPairHandles.
     */
    public final long[] C_GenerateKeyPair( CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pPublicKeyTemplate, CK_ATTRIBUTE[] pPrivateKeyTemplate ) throws PKCS11Exception {      
        
        long[] handles = engine.C_GenerateKeyPair(sessionId, pMechanism, pPublicKeyTemplate, pPrivateKeyTemplate );
        
        // A template without CKA_CLASS gives a key that starts with "0:", and one without CKA_ID
        // or CKA_LABEL gives an empty id part.
        objectHandles.put( attributesKey(pPublicKeyTemplate), new Long(handles[0]));
        
        keyPairHandles.put( attributesKey(pPrivateKeyTemplate), new Long(handles[1]));
    
        return handles;
    }

    public final void C_DigestInit(CK_MECHANISM pMechanism) throws PKCS11Exception {

        engine.C_DigestInit(sessionId, pMechanism);
    }

    public final void C_DigestUpdate(long directIn, byte[] pData, int pDataOfs, int pDataLen) throws PKCS11Exception {

        engine.C_DigestUpdate(sessionId, directIn, pData, pDataOfs, pDataLen);
    }

    public final int C_DigestFinal(byte[] pDigest, int pDigestOfs, int pDigestLen) throws PKCS11Exception {

        return engine.C_DigestFinal(sessionId, pDigest, pDigestOfs, pDigestLen);
    }

    /**
     * keyId is looked up as a private key through its two-byte CKA_ID; on a miss, -1 reaches the
     * module as the key handle.
     */
    public final void C_SignInit( CK_MECHANISM pMechanism, int keyId ) throws PKCS11Exception {

        engine.C_SignInit(sessionId, pMechanism, findKeyHandle(keyId, true));
    }

    public final byte[] C_Sign( byte[] pData ) throws PKCS11Exception {

        return engine.C_Sign(sessionId, pData);
    }
    
    /**
     * The new handle is cached under its template's class:id key, and templates that share that
     * key overwrite the earlier entry.
     */
    public final long C_CreateObject( CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
    
        long handle = engine.C_CreateObject(sessionId, pTemplate);
        
        objectHandles.put( attributesKey(pTemplate), new Long( handle) );
        
        return handle;
    }

    /**
     * PKCS#11 allows one active search per session, so C_FindObjects and then C_FindObjectsFinal
     * must follow before another search starts, including the internal ones in findAndCacheHandle.
     */
    public final void C_FindObjectsInit(CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {

        engine.C_FindObjectsInit(sessionId, pTemplate);
    }

    public final long[] C_FindObjects(long ulMaxObjectCount) throws PKCS11Exception {

        return engine.C_FindObjects(sessionId, ulMaxObjectCount);
    }

    public final void C_FindObjectsFinal() throws PKCS11Exception {

        engine.C_FindObjectsFinal(sessionId);
    }

    /** Reads the value of the public key with the given id. */
    final byte[] readDataObject( int objectId ) {

        // findKeyHandle is called with false, so the id is matched as a public key. On a miss the
        // handle is -1, and getAttribute turns the module's error into null.
        long handle = findKeyHandle(objectId, false);

        return readByteAttribute(handle, PKCS11Constants.CKA_VALUE);
    }

    /**
     * Returns null when the label is absent, unsupported, unreadable or has no value; otherwise it
     * builds the string from the attribute's chars.
     */
    private String readLabel( long handle ) {

        CK_ATTRIBUTE attribute = getAttribute(handle, PKCS11Constants.CKA_LABEL);

        if (attribute == null || attribute.pValue == null) {

            return null;
        }

        return new String(attribute.getCharArray());
    }

    final byte[] readByteAttribute( long handle, long type ) {

        CK_ATTRIBUTE attribute = getAttribute(handle, type);

        if (attribute == null || attribute.pValue == null) {

            return null;
        }

        return attribute.getByteArray();
    }

    /**
     * Sets a single attribute on an existing object, and any module error reaches the caller as
     * PKCS11Exception.
     */
    private void writeByteAttribute( long handle, long type, byte[] data ) throws PKCS11Exception {

        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(type, data)};

        engine.C_SetAttributeValue(sessionId, handle, template);
    }

    /**
     * Data objects are matched by class CKO_DATA and by a label holding the id in lowercase hex
     * without padding, so id 26 gives "1a". writeKeyMeta creates objects with the same label form,
     * so the two must stay in step.
     */
    final long findObjectHandle( int objectId ) throws PKCS11Exception {

        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_DATA),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, Integer.toHexString(objectId))
        };

        return findAndCacheHandle(template);
    }

    /**
     * Only the low 16 bits of keyId reach the CKA_ID, so 65537 looks up the same key as 1.
     * listKeyEntries reads the two bytes back with MultiSoftToolkit.readShort.
     */
    final long findKeyHandle( int keyId, boolean privateKey ) {

        byte[] id = new byte[2];

        MultiSoftToolkit.writeShort(id, (short) 0, (short) keyId);

        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, privateKey ? PKCS11Constants.CKO_PRIVATE_KEY : PKCS11Constants.CKO_PUBLIC_KEY),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, id)
        };

        return findAndCacheHandle(template);
    }

    /**
     * Runs a full Init, Find and Final search for at most one object, so when several objects
     * match, the module's first one is taken. A hit is cached and returned, and a miss returns -1.
     * A PKCS11Exception is rethrown as an unchecked RuntimeException that carries only its
     * message.
     */
    private long findAndCacheHandle( CK_ATTRIBUTE[] template ) {

        String key = attributesKey(template);

        try {

            engine.C_FindObjectsInit(sessionId, template);

            long[] handles = engine.C_FindObjects(sessionId, 1);

            // The search ends before the result is examined, so both a hit and a miss leave the
            // session free for the next search.
            engine.C_FindObjectsFinal(sessionId);

            if (handles.length > 0) {

                objectHandles.put(key, new Long(handles[0]));

                return handles[0];
            }

        } catch (PKCS11Exception e) {

            throw new RuntimeException(e.getMessage());
        }

        return -1;
    }

    final void checkInitialized() {

        if (engine == null || pkcs11SlotId < 0) {

            throw new SmartCardException("0001", new Object[]{tokenName});
        }
    }

    /**
     * Uses the same code 0001 as checkInitialized, so a caller cannot tell a missing session apart
     * from a missing engine or slot.
     */
    final void checkSessionOpen() {

        checkInitialized();

        if( sessionId < 0 ) {

            throw new SmartCardException("0001", new Object[]{tokenName});
        }
    }

    /**
     * Builds the cache key "class:id". The id part is the hex of CKA_ID or the CKA_LABEL string,
     * and if both appear, the one later in the array wins. For example, a data-object template
     * labelled "1a" gives "0:1a", since CKO_DATA is 0.
     */
    private static String attributesKey( CK_ATTRIBUTE[] template ) {

        long klass = 0;
        String id = "";

        for( int i = 0; i < template.length; i++ ) {

            if( template[i].type == PKCS11Constants.CKA_CLASS ) {

                klass = template[i].getLong();

            } else if( template[i].type == PKCS11Constants.CKA_ID ) {

                id = MultiSoftToolkit.toHexString(template[i].getByteArray());

            } else if( template[i].type == PKCS11Constants.CKA_LABEL ) {

                id = (String)template[i].pValue;
            }
        }

        return klass + ":" + id;
    }

    /**
     * Tries each java.library.path entry in order, using the platform file name from
     * System.mapLibraryName, such as "libfoo.so" on Linux or "foo.dll" on Windows for "foo", and
     * then the same name in lower case. The first file that exists wins, and null means none
     * matched.
     */
    private static File findLibraryFile(String libraryName) {

        String libraryFileName = System.mapLibraryName(libraryName);

        String javaLibraryPath = System.getProperty("java.library.path");

        logger.log(Level.FINE, "java.library.path={0}", javaLibraryPath);

        String[] paths = javaLibraryPath.split(File.pathSeparator);

        for (int i = 0; i < paths.length; i++) {

            File file = new File(paths[i], libraryFileName);

            logger.log(Level.FINE, "try: {0} > {1}", new Object[]{file.getAbsolutePath(), file.exists()});

            if (file.exists()) {

                return file;
            }

            file = new File(paths[i], libraryFileName.toLowerCase());

            logger.log(Level.FINE, "try: {0} > {1}", new Object[]{file.getAbsolutePath(), file.exists()});

            if (file.exists()) {

                return file;
            }
        }

        logger.log(Level.WARNING, "Library not found: {0}", libraryName);

        return null;
    }

    /**
     * Asks for one attribute with an empty template, which the wrapper fills in.
     * CKR_ATTRIBUTE_TYPE_INVALID returns null silently, while other module errors are logged and
     * also give null, so null covers absence, an empty value and failure alike.
     */
    private CK_ATTRIBUTE getAttribute( long objectHandle, long attributeType) {

        CK_ATTRIBUTE[] template = null;

        try {

            template = new CK_ATTRIBUTE[]{
                    new CK_ATTRIBUTE(attributeType)
            };

            engine.C_GetAttributeValue(sessionId, objectHandle, template);

            if (template[0].pValue == null) {

                return null;
            }

            return template[0];

        } catch (PKCS11Exception e) {

            if (e.getErrorCode() == PKCS11Constants.CKR_ATTRIBUTE_TYPE_INVALID) {

                return null;
            }

            logger.log(Level.WARNING, "Unable to get attribute value: {0}", e.getMessage());
        }

        return null;
    }

    /**
     * Tries the Base64 label of the private key first and then the data object with the hex-id
     * label. It returns null when neither gives a parseable buffer.
     */
    final CardDataBuffer loadKeyMeta( int keyId ) {

        CardDataBuffer dataBuffer = null;

        try {

            dataBuffer = readMetainfAttribute(keyId);

        } catch (PKCS11Exception ex) {

            logger.log(Level.WARNING, "Unable to read private key metainf as attribute: {0}", ex.getMessage());
        }

        if (dataBuffer != null) {

            return dataBuffer;
        }

        try {

            long handle = findObjectHandle(keyId);

            if (handle != -1) {

                // A data object without a value gives null from readByteAttribute, and that null
                // is passed to CardDataBuffer.parse as it is.
                dataBuffer = CardDataBuffer.parse(readByteAttribute(handle, PKCS11Constants.CKA_VALUE));
            }

        } catch (PKCS11Exception ex) {

            logger.log(Level.WARNING, "Unable to read private key metainf as data object: {0}", ex.getMessage());
        }

        return dataBuffer;
    }

    /**
     * A label that is null or not valid Base64 makes the decoder throw NullPointerException or
     * IllegalArgumentException, which becomes null. Keys with plain-text labels therefore fall
     * through to the data-object path.
     */
    private CardDataBuffer readMetainfAttribute( int keyId ) throws PKCS11Exception {

        long handle = findKeyHandle(keyId, true);

        if( handle == -1) {

            return null;
        }

        String label = readLabel(handle);

        try {

            return CardDataBuffer.parse(Base64.getDecoder().decode(label));
        } catch (NullPointerException | IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Never returns null: when no metadata is stored, a newly constructed CardDataBuffer is
     * returned.
     */
    final CardDataBuffer getKeyMeta( int keyId ) {

        CardDataBuffer dataBuffer = loadKeyMeta( keyId );

        if (dataBuffer == null) {

            dataBuffer = new CardDataBuffer();
        }

        return dataBuffer;
    }

    /**
     * Writes the label first and returns on success. Only a PKCS11Exception from that write leads
     * to the data-object path, where an existing object is updated or a new one is created; errors
     * there are only logged.
     */
    final void writeKeyMeta( int keyId, CardDataBuffer keyMeta ) {

        try {

            writeMetainfAttribute(keyId, keyMeta);

            return;

        } catch (PKCS11Exception ex) {

            logger.log(Level.WARNING, "Unable to write private key metainf as attribute: {0}", ex.getMessage());
        }

        // fallback - write it as data object.

        try {

            long handle = findObjectHandle(keyId);

            if (handle == -1) {

                // CKA_TOKEN makes the object persist, and CKA_PRIVATE means reading it needs a
                // login. CKA_MODIFIABLE lets later calls update CKA_VALUE through
                // writeByteAttribute, and the label must match the hex form that findObjectHandle
                // searches for.
                CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[]{
                        new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                        new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, true),
                        new CK_ATTRIBUTE(PKCS11Constants.CKA_MODIFIABLE, true),
                        new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE, keyMeta.toBytes()),
                        new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, Integer.toHexString(keyId)),
                        new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_DATA)
                };

                // Goes through C_CreateObject so that the new handle is cached too.
                C_CreateObject(attributes);

            } else {

                writeByteAttribute(handle, PKCS11Constants.CKA_VALUE, keyMeta.toBytes());
            }

        } catch (PKCS11Exception ex) {

            logger.log(Level.SEVERE, "Unable to write private key metainf as data object: {0}", ex.getMessage());
        }
    }

    /**
     * Stores the metadata bytes Base64-encoded in the private key's label, the form that
     * readMetainfAttribute and listKeyEntries decode.
     */
    private void writeMetainfAttribute( int keyId, CardDataBuffer keyMeta ) throws PKCS11Exception {

        long handle = findKeyHandle(keyId, true);

        writeByteAttribute(handle, PKCS11Constants.CKA_LABEL, Base64.getEncoder().encode(keyMeta.toBytes()));
    }

    /**
     * Lists at most 256 private keys. For each key whose CKA_ID has at least two bytes, metadata
     * comes from the Base64 label or else from the data object, whose content is then copied into
     * the label. Each entry is the id's low byte followed by the metadata's data bytes.
     */
    final List listKeyEntries() throws PKCS11Exception {

        List res = new ArrayList();

        C_FindObjectsInit(new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY),
        });

        long[] handles;

        try {

            // The finally ends the search even if C_FindObjects throws, which the lookups in the
            // loop need, since each of them starts its own search.
            handles = C_FindObjects(256);

        } finally {

            C_FindObjectsFinal();
        }

        for (long handle : handles) {

            byte[] idBytes = readByteAttribute(handle, PKCS11Constants.CKA_ID);

            if (idBytes == null || idBytes.length < 2) {

                continue;
            }

            // Reads back the two bytes written by findKeyHandle; any further bytes are ignored.
            short id = MultiSoftToolkit.readShort(idBytes, 0);
            String label = readLabel(handle);

            CardDataBuffer keyMeta = null;

            try {

                keyMeta = CardDataBuffer.parse(Base64.getDecoder().decode(label));

            } catch (NullPointerException | IllegalArgumentException ex) {

                //-- not Base64 => try the data object below
            }

            if (keyMeta == null) {

                long keyNum = findObjectHandle(id);

                if (keyNum == -1) {

                    continue;

                } else {

                    byte[] data = readByteAttribute(keyNum, PKCS11Constants.CKA_VALUE);

                    keyMeta = CardDataBuffer.parse(data);

                    if (keyMeta == null) {

                        continue; //-- invalid format
                    }

                    try {

                        // Copies the metadata into the label so that later reads take the first
                        // path. If that write fails, the data object stays the only copy.
                        writeMetainfAttribute(id, keyMeta);

                    } catch (PKCS11Exception ex) {
                        //-- best effort, the data object stays the source
                    }
                }
            }

            // Only the low byte of the id is kept. Ids whose low byte is 0 or has its top bit set
            // give keyIndex <= 0 and are skipped, so 0x0105 gives 5 but 0x0080 gives -128.
            byte keyIndex = (byte) id;

            if (keyMeta.getData() == null || keyIndex <= 0) {

                continue;
            }

            byte[] keyInfo = keyMeta.getData();

            // val[0] holds keyIndex and keyInfo is copied from offset 1, so a 3-byte payload gives
            // a 4-byte entry.
            byte[] val = new byte[1 + keyInfo.length];

            val[0] = keyIndex;

            System.arraycopy(keyInfo, 0, val, 1, keyInfo.length);

            res.add(val);
        }

        return res;
    }
}
