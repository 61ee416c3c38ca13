/*
 * Wraps a PKCS#11 library found on java.library.path through the sun.security.pkcs11 wrapper,
 * behind one stored slot and one session handle that most calls pass to the token. The constructor
 * loads the library; openSession, login and the find, sign, digest and attribute helpers then act
 * on the stored session. findObject resolves objects from templates built in findKeyById and
 * findObjectByLabel and records handles in two tables keyed by cacheKey's "class:id" string;
 * createObject and generateKeyPair fill the same tables. openSession and closeSession clear the
 * object table, login and logout clear the private-key table, and cached handles are returned only
 * after setCacheEnabled(true).
 */
package com.melrinia.security.gost;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_ID;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_LABEL;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_VALUE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_NOTIFY;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class Pkcs11Token {
    protected PKCS11 pkcs11;
    /**
     * -1 means no open session; ensureSessionOpen and isSessionClosed test for a negative value.
     */
    protected long sessionHandle = -1;
    /**
     * -1 until a slot is chosen; ensureInitialized rejects any negative slot, and openSession and
     * the no-argument getTokenInfo use this value.
     */
    protected long slotId = -1;
    protected String tokenLabel;

    /**
     * ORed into vendor attribute codes by setAttributeValue; in PKCS#11 this bit marks the
     * vendor-defined range.
     */
    public final static long HIGH_BIT_FLAG = 0x80000000L;
    public final static long VENDOR_CODE_ONE   = 0xd4321000L;
    public final static long VENDOR_CODE_TWO   = 0xd4321000L;
    public final static long VENDOR_CODE_THREE = 0xd4321003L;
    public final static long KEY_CODE_ONE = 0x00001200;
    public final static long KEY_CODE_TWO = 0x00001201;
    public final static long GOST_KEY_TYPE = 0x00000250;
    public final static long GOST_KEY_TYPE_PRIVATE = 0x00000251;
    public final static long GOST_KEY_TYPE_PUBLIC  = 0x00000252;
    public final static long VENDOR_CODE_FOUR  = 0xd4321005L;
    public final static long VENDOR_CODE_FIVE  = 0xd4321006L;
    public final static long VENDOR_CODE_SIX   = 0xd4321012L;
    public final static long VENDOR_CODE_SEVEN = 0xd4321013L;
    /**
     * Each value is a DER OBJECT IDENTIFIER: tag 0x06, then a length byte (9 or 7) equal to the
     * count of bytes that follow, stored under attribute type GOST_KEY_TYPE.
     */
    public static final CK_ATTRIBUTE GOST_PARAM_OID_1 = new CK_ATTRIBUTE( GOST_KEY_TYPE,
                                                            new byte[]{(byte)0x06,(byte)0x09,
                                                                       (byte)0x2A,(byte)0x85,(byte)0x03,(byte)0x07,0x01,
                                                                       (byte)0x02,(byte)0x01,(byte)0x02,(byte)0x01});
    public static final CK_ATTRIBUTE GOST_PARAM_OID_2 = new CK_ATTRIBUTE(GOST_KEY_TYPE,
                                                            new byte[]{(byte)0x06,(byte)0x09,
                                                                       (byte)0x2A,(byte)0x85,(byte)0x03,(byte)0x07,0x01,
                                                                       (byte)0x02,(byte)0x01,(byte)0x02,(byte)0x02});
    public static final CK_ATTRIBUTE GOST_PARAM_OID_3 = new CK_ATTRIBUTE(GOST_KEY_TYPE,
                                                            new byte[]{(byte)0x06,(byte)0x07,
                                                                       (byte)0x2A,(byte)0x85,(byte)0x03,(byte)0x02,(byte)0x02,
                                                                       (byte)0x23,(byte)0x01});
    public static final CK_ATTRIBUTE GOST_PARAM_OID_4 = new CK_ATTRIBUTE(GOST_KEY_TYPE,
                                                            new byte[]{(byte)0x06,(byte)0x07,
                                                                       (byte)0x2A,(byte)0x85,(byte)0x03,(byte)0x02,(byte)0x02,
                                                                       (byte)0x23,(byte)0x02});
    public static final CK_ATTRIBUTE GOST_PARAM_OID_5 = new CK_ATTRIBUTE(GOST_KEY_TYPE,
                                                            new byte[]{(byte)0x06,(byte)0x07,
                                                                       (byte)0x2A,(byte)0x85,(byte)0x03,(byte)0x02,(byte)0x02,
                                                                       (byte)0x23,(byte)0x03});


    // Mapping of error code names to response codes
    protected static Properties errorCodes = new Properties();
    static {
        errorCodes.setProperty("CKR_PIN_INCORRECT", 	"00A0");
        errorCodes.setProperty("CKR_PIN_LEN_RANGE", 	"00A2");
        errorCodes.setProperty("CKR_PIN_LOCKED", 		"00A4");
        errorCodes.setProperty("CKR_DEVICE_MEMORY",     "0031");
    }

    /**
     * Handle caches keyed by cacheKey strings, holding boxed Long handles.
     */
    private Hashtable objectHandles = new Hashtable();
    private Hashtable privateKeyHandles = new Hashtable();
    /**
     * Off by default: findObject still stores what it finds but asks the token every time.
     */
    private boolean cacheEnabled = false;

    Pkcs11Token(String libraryName) {
        // If the library is not on the path, pkcs11 stays null and ensureInitialized later throws.
        File library = findLibrary(libraryName);
        if( library == null )
            return;

        try {
            CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
            pkcs11 = PKCS11.getInstance(library.getAbsolutePath(), "C_GetFunctionList", args, false);
            // C_GetInfo's result is discarded; the call only checks that the library answers.
            // Failures are printed, not thrown, and pkcs11 stays set if getInstance succeeded
            // first.
            pkcs11.C_GetInfo();
        }
        catch( Exception exc ) {
            exc.printStackTrace();
        }
    }

    public final long[] getSlotList(boolean tokenPresent)
       throws PKCS11Exception {
        return pkcs11.C_GetSlotList(tokenPresent);
    }

    public final CK_TOKEN_INFO getTokenInfo()
       throws PKCS11Exception {
        return getTokenInfo( slotId );
    }

    public final CK_TOKEN_INFO getTokenInfo(long slotId)
       throws PKCS11Exception {
        return pkcs11.C_GetTokenInfo( slotId );
    }

    public final void openSession(long flags, Object application, CK_NOTIFY notify)
       throws PKCS11Exception {
        sessionHandle = pkcs11.C_OpenSession(slotId, flags, application, notify);

        // Handles cached under the previous session are dropped.
        objectHandles.clear();
    }

    public final void closeSession()
       throws PKCS11Exception {
        // The cache is cleared before closing, so it is empty even if C_CloseSession throws;
        // sessionHandle is reset only after a successful close.
        objectHandles.clear();
        pkcs11.C_CloseSession(sessionHandle);
        sessionHandle = -1;
    }

    public final CK_SESSION_INFO getSessionInfo()
       throws PKCS11Exception {
        return pkcs11.C_GetSessionInfo(sessionHandle);
    }

    public final void login(long userType, char[] pinArray)
       throws PKCS11Exception {
        // Private-key handles found before this login are dropped, so later lookups search the
        // token again.
        privateKeyHandles.clear();

        pkcs11.C_Login(sessionHandle, userType, pinArray);
    }

    public final void logout()
       throws PKCS11Exception {
        privateKeyHandles.clear();

        pkcs11.C_Logout(sessionHandle);
    }

    public final void destroyObject(long hObject)
       throws PKCS11Exception {
        pkcs11.C_DestroyObject(sessionHandle, hObject);
    }

    public final long[] generateKeyPair(CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pPublicKeyTemplate, CK_ATTRIBUTE[] pPrivateKeyTemplate)
       throws PKCS11Exception {
        long[] ret = pkcs11.C_GenerateKeyPair(sessionHandle, pMechanism, pPublicKeyTemplate, pPrivateKeyTemplate);

        // The wrapper returns the public key handle first and the private one second; each is
        // stored under its template's key, so templates lacking CKA_CLASS, CKA_ID and CKA_LABEL
        // share the key "0:".
        objectHandles.put( cacheKey(pPublicKeyTemplate), new Long(ret[0]) );
        privateKeyHandles.put( cacheKey(pPrivateKeyTemplate), new Long(ret[1]) );

        return ret;
    }

    public final void digestInit(CK_MECHANISM pMechanism)
       throws PKCS11Exception {
        pkcs11.C_DigestInit(sessionHandle, pMechanism);
    }

    public final void digestUpdate(long hKey, byte[] semantic1, int i, int length)
       throws PKCS11Exception {
        pkcs11.C_DigestUpdate(sessionHandle, hKey, semantic1, i, length);
    }

    public final int digestFinal(byte[] pDigest, int resultOffset, int resultSize)
       throws PKCS11Exception {
        return pkcs11.C_DigestFinal(sessionHandle, pDigest, resultOffset, resultSize);
    }

    public final void signInit(CK_MECHANISM pMechanism, int keyId)
       throws PKCS11Exception {
        // The private key is found by its two-byte CKA_ID; when none matches, findObject's -1 is
        // what C_SignInit receives.
        pkcs11.C_SignInit(sessionHandle, pMechanism, findKeyById( keyId, true ));
    }

    public final byte[] sign(byte[] pData)
       throws PKCS11Exception {
        return pkcs11.C_Sign(sessionHandle, pData);
    }

    public final long createObject(CK_ATTRIBUTE[] pTemplate)
       throws PKCS11Exception {
        long ret = pkcs11.C_CreateObject(sessionHandle, pTemplate);

        objectHandles.put( cacheKey(pTemplate), new Long(ret) );

        return ret;
    }

    public final void findObjectsInit(CK_ATTRIBUTE[] pTemplate)
       throws PKCS11Exception {
        pkcs11.C_FindObjectsInit(sessionHandle, pTemplate);
    }

    public final long[] findObjects(long ulMaxObjectCount)
       throws PKCS11Exception {
        return pkcs11.C_FindObjects(sessionHandle, ulMaxObjectCount);
    }

    public final void findObjectsFinal()
       throws PKCS11Exception {
        pkcs11.C_FindObjectsFinal(sessionHandle);
    }




    final byte[] readValue( int keyId ) {
        try {
            // The long in the template only shapes the request; C_GetAttributeValue fills in the
            // token's value.
            CK_ATTRIBUTE[] pValueOut = new CK_ATTRIBUTE[] {
                new  CK_ATTRIBUTE(CKA_VALUE, 17L)
            };
            // Reads from the public key with this id; a PKCS11Exception yields null.
            pkcs11.C_GetAttributeValue(sessionHandle, findKeyById( keyId, false ), pValueOut);

            return pValueOut[0].getByteArray();
        }
        catch( PKCS11Exception exc ) {
            exc.printStackTrace();
            return null;
        }
    }

    final byte[] getAttributeBytes( long hkey, byte[] code ) {
        // The first four bytes become the attribute code without the high bit: bytes 00 00 01 02
        // read code 0x102.
        return getAttributeBytes( hkey, bytesToLong( code ) );
    }

    final long getAttributeLong( long pObject, long code ) {
        try {
            CK_ATTRIBUTE[] pValueOut = new CK_ATTRIBUTE[] {
                new  CK_ATTRIBUTE(code, 17L)
            };
            pkcs11.C_GetAttributeValue(sessionHandle, pObject, pValueOut);

            // -1 is returned on failure, which a caller cannot tell apart from a stored value of
            // -1.
            return ((Long)pValueOut[0].getLong()).longValue();
        }
        catch( PKCS11Exception exc ) {
            exc.printStackTrace();
            return -1;
        }
    }

    final String getAttributeString( long pObject, long code ) {
        try {
            CK_ATTRIBUTE[] pValueOut = new CK_ATTRIBUTE[] {
                new  CK_ATTRIBUTE(code, 17L)
            };
            pkcs11.C_GetAttributeValue(sessionHandle, pObject, pValueOut);

            return new String(pValueOut[0].getCharArray());
        }
        catch( PKCS11Exception exc ) {
            exc.printStackTrace();
            return null;
        }
    }

    final byte[] getAttributeBytes( long pObject, long code ) {
        try {
            CK_ATTRIBUTE[] pValueOut = new CK_ATTRIBUTE[] {
                new  CK_ATTRIBUTE(code, 17L)
            };
            pkcs11.C_GetAttributeValue(sessionHandle, pObject, pValueOut);

            return pValueOut[0].getByteArray();
        }
        catch( PKCS11Exception exc ) {
            exc.printStackTrace();
            return null;
        }
    }

    final void setAttributeValue(long pObject, byte[] idPrefix, byte[] value) {
        // Unlike the byte[] getter, this sets HIGH_BIT_FLAG: prefix 00 00 12 34 gives code
        // 0x80001234.
        setAttributeValue(pObject, (HIGH_BIT_FLAG | bytesToLong(idPrefix)), value);
    }

    final void setAttributeValue(long pObject, long lcode, byte[] value) {
        try {
            CK_ATTRIBUTE[] pValueIn = new CK_ATTRIBUTE[] {
                new  CK_ATTRIBUTE(lcode, value)
            };
            // Errors are printed and swallowed, so the caller gets no sign that the write failed.
            pkcs11.C_SetAttributeValue(sessionHandle, pObject, pValueIn);
        }
        catch( PKCS11Exception exc ) {
            exc.printStackTrace();
        }
    }

    final long findObjectByLabel( int altId ) {
        CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[2];
        // Class 0 with a label of altId in lowercase, unpadded hex: altId 255 searches for label
        // "ff".
        attrs[0] = new CK_ATTRIBUTE(CKA_CLASS, 0L);
        attrs[1] = new CK_ATTRIBUTE(CKA_LABEL, Integer.toHexString( altId ));

        return findObject(attrs);
    }

    final long findKeyById( int keyId, boolean privateKey ) {
        byte[] keyById = new byte[2];
        // keyId is narrowed to short, keeping its low 16 bits: 0x10001 becomes 1.
        CardSession.writeShort( keyById, (short)0, (short)keyId );

        CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[2];

        attrs[0] = new CK_ATTRIBUTE(CKA_CLASS, (privateKey ? CKO_PRIVATE_KEY : CKO_PUBLIC_KEY));
        attrs[1] = new CK_ATTRIBUTE(CKA_ID, keyById);

        return findObject(attrs);
	}
    

    final long findObject( CK_ATTRIBUTE[] attrs ) {

    	// Built before the try so a found handle can be stored under it.
    	String ck = cacheKey(attrs);

        try {
            if( cacheEnabled ) {
            	// With caching on, the object table is checked before the private-key table; a key
            	// in both returns the object table's handle.
            	if( objectHandles.containsKey( ck ))
            		return ((Long)objectHandles.get( ck )).longValue();
            	
            	if( privateKeyHandles.containsKey( ck ))
            		return ((Long)privateKeyHandles.get( ck )).longValue();
            }
            
            pkcs11.C_FindObjectsInit(sessionHandle, attrs);
            // At most one handle is requested; if several objects match, the token decides which
            // comes back.
            long[] objectHandles = pkcs11.C_FindObjects(sessionHandle, 1);
            // The search is closed before the result is checked, so no find operation stays active
            // on the session.
            pkcs11.C_FindObjectsFinal(sessionHandle);

            // Misses return -1 and are not cached, so the next call searches again.
            if( objectHandles.length <= 0 )
                return -1;

            // The local array hides the field, hence this. for the cache; every hit goes into the
            // object table, private keys included.
            this.objectHandles.put( ck, new Long(objectHandles[0]) );

            return objectHandles[0];
        }
        catch( PKCS11Exception exc ) {
            // Only the message is kept; the PKCS#11 error code and exception type do not reach
            // callers.
            throw new RuntimeException( exc.getMessage() );
        }
	}

    /**
     * Check that the token is initialized.
     * @throws SmartCardException if token is not properly initialized.
     */
    final void ensureInitialized() {
        // slotId starts at -1, so this fails until a slot is set.
        if (pkcs11 == null || slotId < 0)
            throw new SmartCardException("0001", new Object[] {tokenLabel});
    }

    /**
     * Check that a session with the token is open.
     * @throws SmartCardException if a session with the token is not open.
     */
    final void ensureSessionOpen() {
        ensureInitialized();
        if (sessionHandle < 0)
            throw new SmartCardException("0001", new Object[] {tokenLabel});
    }

    final boolean isSessionClosed() {
        // Throws rather than returning true when the token is not initialized.
        ensureInitialized();
        if (sessionHandle < 0)
            return true;
        return false;
    }

    // Reads the first four bytes as a big-endian unsigned value
    private long bytesToLong( byte[] code ) {
        // Needs at least four bytes and ignores the rest: 12 34 56 78 gives 0x12345678; the masks
        // keep sign extension out of the result.
        return  ((((long)code[0] & 0xff) << 24) |
                 (((long)code[1] & 0xff) << 16) |
                 (((long)code[2] & 0xff) << 8)  |
                 ((long)code[3] & 0xff) & 0xff);
    }

    // Builds a "class:id" key from the CKA_CLASS and CKA_ID/CKA_LABEL attributes
    private String cacheKey( CK_ATTRIBUTE[] attrs ) {
        long cka_class = 0;
        String cka_id = "";

        // CKA_ID and CKA_LABEL fill the same part, so the later one in the array wins; a missing
        // class leaves 0.
        for( int i = 0; i < attrs.length; i++ ) {
            if( attrs[ i ].type == CKA_CLASS )
                cka_class = ((Long)attrs[ i ].getLong()).longValue();
            else if( attrs[ i ].type == CKA_ID )
                cka_id = CardSession.toHex( attrs[ i ].getByteArray() );
            else if( attrs[ i ].type == CKA_LABEL )
                cka_id = (String)attrs[ i ].pValue;
        }

        // A private-key template with an id gives "3:" followed by CardSession.toHex of the id
        // bytes.
        return ""+cka_class+":"+cka_id;
    }

    private static File findLibrary(String name) {
        // Maps the base name to the platform file name, such as libname.so on Linux or name.dll on
        // Windows.
        String libName = System.mapLibraryName(name);

        String path = System.getProperty("java.library.path");
        String[] dirNames = path.split(File.pathSeparator);

        // Each directory is tried with the exact name, then in lowercase; the first existing file
        // wins, and null means no directory had it.
        for (int i = 0; i < dirNames.length; i++) {
            File file = new File(dirNames[i], libName);

            System.out.println("try: " + file.getAbsolutePath() + " > " + file.exists() );

            if (file.exists()) {
                return file;
            }

            file = new File(dirNames[i], libName.toLowerCase());

            System.out.println("try: " + file.getAbsolutePath() + " > " + file.exists() );

            if (file.exists()) {
                return file;
            }
        }

        return null;
    }

	final void setCacheEnabled( boolean enabled ) {
		// Affects only reads in findObject; the caches are written either way.
		cacheEnabled = enabled;
	}
}
