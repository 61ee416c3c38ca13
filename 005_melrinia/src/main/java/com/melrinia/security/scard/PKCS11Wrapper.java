/*
 * Wraps a native PKCS#11 module, loaded through the JDK's sun.security.pkcs11 wrapper, by
 * forwarding C_* calls with the current session handle and adding lookup and storage of per-key
 * metadata. The constructor loads a copy of the library; slotId and sessionHandle start at -1, and
 * C_OpenSession and C_CloseSession set and reset the session handle that every session-scoped call
 * reads. Keys are located by a two-byte CKA_ID built from an integer index, and data objects by a
 * hex CKA_LABEL of that index. Found handles are recorded in Hashtables keyed by class and id. Key
 * metadata is kept Base64-encoded in the private key's label, with a CKO_DATA object as a fallback
 * that listPrivateKeyIds copies back into the label when it finds one.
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
import sun.security.pkcs11.wrapper.PKCS11Exception;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_ID;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_LABEL;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_MODIFIABLE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_PRIVATE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_TOKEN;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_VALUE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_DATA;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY;

public class PKCS11Wrapper {

	private static final Logger LOGGER = Logger.getLogger(PKCS11Wrapper.class.getName());
	
	protected PKCS11 pkcs11;
	/**
	 * A value of -1 marks that no session is open; checkSessionOpen rejects any negative value.
	 */
	protected long sessionHandle = -1L;
	/**
	 * The constructor leaves this at -1, so checkLoaded throws until a non-negative slot is
	 * assigned; C_OpenSession and the no-argument C_GetTokenInfo both read it.
	 */
	protected long slotId = -1L;
	/**
	 * Only used as the argument of the "0001" error; the constructor does not set it.
	 */
	protected String libraryName;

	public static final long CKR_VENDOR_DEFINED = 0x80000000L;
	public static final long NSSCK_VENDOR_PKCS11_RU_TEAM = 0xD4321000L;
	public static final long CK_VENDOR_PKCS11_RU_TEAM_TK26 = NSSCK_VENDOR_PKCS11_RU_TEAM;
	/**
	 * Vendor values are offsets from 0xD4321000, so this one is 0xD4321000 + 0x03 = 0xD4321003.
	 */
	public static final long CKK_GOSTR3410_512 = CK_VENDOR_PKCS11_RU_TEAM_TK26 + 0x03;
	public static final long CKM_GOSTR3410_KEY_PAIR_GEN = 0x1200L;
	public static final long CKM_GOSTR3410 = 0x1201L;
	public static final long CKA_GOSTR3410_PARAMS = 0x250L;
	public static final long CKA_GOSTR3411_PARAMS = 0x251L;
	public static final long CKA_GOST28147_PARAMS = 0x252L;
	/**
	 * 0xD4321000 + 0x005 = 0xD4321005; the two hash mechanisms below work out to 0xD4321012 and
	 * 0xD4321013.
	 */
	public static final long CKM_GOSTR3410_512_KEY_PAIR_GEN = (CK_VENDOR_PKCS11_RU_TEAM_TK26
			+ 0x005);
	public static final long CKM_GOSTR3410_512 = (CK_VENDOR_PKCS11_RU_TEAM_TK26 + 0x006);
	public static final long CKM_GOSTR3411_12_256 = (CK_VENDOR_PKCS11_RU_TEAM_TK26 + 0x012);
	public static final long CKM_GOSTR3411_12_512 = (CK_VENDOR_PKCS11_RU_TEAM_TK26 + 0x013);
	public static final long CKM_GOSTR3411 = 0x1210;

	/**
	 * A ready-made attribute of type CKA_GOSTR3410_PARAMS (0x250) holding a fixed byte value; the
	 * A and B variants differ only in their last byte.
	 */
	public static final CK_ATTRIBUTE GOST3410_2012_TC26_A = new CK_ATTRIBUTE(
			CKA_GOSTR3410_PARAMS, new byte[] {
					(byte) 0x06,
					(byte) 0x09,
					(byte) 0x2a,
					(byte) 0x85,
					(byte) 0x03,
					(byte) 0x07,
					(byte) 0x01,
					(byte) 0x02,
					(byte) 0x01,
					(byte) 0x02,
					(byte) 0x01
			}
	);

	public static final CK_ATTRIBUTE GOST3410_2012_TC26_B = new CK_ATTRIBUTE(
			CKA_GOSTR3410_PARAMS, new byte[] {
					(byte) 0x06,
					(byte) 0x09,
					(byte) 0x2a,
					(byte) 0x85,
					(byte) 0x03,
					(byte) 0x07,
					(byte) 0x01,
					(byte) 0x02,
					(byte) 0x01,
					(byte) 0x02,
					(byte) 0x02
			}
	);

	/**
	 * Same attribute type as above with a shorter fixed value; the A, B and C variants differ only
	 * in their last byte.
	 */
	public static final CK_ATTRIBUTE GOST3410_2001_CRYPTOPRO_A =
			new CK_ATTRIBUTE(
					CKA_GOSTR3410_PARAMS, new byte[] {
					(byte) 0x06,
					(byte) 0x07,
					(byte) 0x2a,
					(byte) 0x85,
					(byte) 0x03,
					(byte) 0x02,
					(byte) 0x02,
					(byte) 0x23,
					(byte) 0x01
			}
			);

	public static final CK_ATTRIBUTE GOST3410_2001_CRYPTOPRO_B =
			new CK_ATTRIBUTE(
					CKA_GOSTR3410_PARAMS, new byte[] {
					(byte) 0x06,
					(byte) 0x07,
					(byte) 0x2a,
					(byte) 0x85,
					(byte) 0x03,
					(byte) 0x02,
					(byte) 0x02,
					(byte) 0x23,
					(byte) 0x02
			}
			);

	public static final CK_ATTRIBUTE GOST3410_2001_CRYPTOPRO_C =
			new CK_ATTRIBUTE(
					CKA_GOSTR3410_PARAMS, new byte[] {
					(byte) 0x06,
					(byte) 0x07,
					(byte) 0x2a,
					(byte) 0x85,
					(byte) 0x03,
					(byte) 0x02,
					(byte) 0x02,
					(byte) 0x23,
					(byte) 0x03
			}
			);

	/**
	 * Unlike the entries above, this one and the two after it carry type CKA_GOSTR3411_PARAMS
	 * (0x251).
	 */
	public static final CK_ATTRIBUTE GOST3411_1994_CRYPTOPRO_H =
			new CK_ATTRIBUTE(
					CKA_GOSTR3411_PARAMS, new byte[] {
					(byte) 0x06,
					(byte) 0x07,
					(byte) 0x2a,
					(byte) 0x85,
					(byte) 0x03,
					(byte) 0x02,
					(byte) 0x02,
					(byte) 0x1e,
					(byte) 0x01
			}
			);

	public static final CK_ATTRIBUTE GOST3411_2012_256_ALG =
			new CK_ATTRIBUTE(
					CKA_GOSTR3411_PARAMS, new byte[] {
					(byte) 0x06,
					(byte) 0x08,
					(byte) 0x2a,
					(byte) 0x85,
					(byte) 0x03,
					(byte) 0x07,
					(byte) 0x01,
					(byte) 0x01,
					(byte) 0x02,
					(byte) 0x02
			}
			);

	public static final CK_ATTRIBUTE GOST3411_2012_512_ALG =
			new CK_ATTRIBUTE(
					CKA_GOSTR3411_PARAMS, new byte[] {
					(byte) 0x06,
					(byte) 0x08,
					(byte) 0x2a,
					(byte) 0x85,
					(byte) 0x03,
					(byte) 0x07,
					(byte) 0x01,
					(byte) 0x01,
					(byte) 0x02,
					(byte) 0x03
			}
			);

	/**
	 * Maps PKCS#11 return-code names to four-digit message codes, in the same form as the "0001"
	 * and "0003" codes passed to SmartCardException.
	 */
	protected static Properties errorMessages;
	static {
		errorMessages = new Properties();
		errorMessages.setProperty("CKR_PIN_INCORRECT", "00A0");
		errorMessages.setProperty("CKR_PIN_LEN_RANGE", "00A2");
		errorMessages.setProperty("CKR_PIN_LOCKED", "00A4");
		errorMessages.setProperty("CKR_DEVICE_MEMORY", "0031");
	}

	/**
	 * Cache from buildTemplateKey strings such as "0:1a" to Long handles; C_OpenSession and
	 * C_CloseSession clear it, and any later put under the same key overwrites the earlier handle.
	 */
	private Hashtable publicKeyHandles = new Hashtable();
	/**
	 * Filled by C_GenerateKeyPair and cleared on each login and logout.
	 */
	private Hashtable privateKeyHandles = new Hashtable();

	PKCS11Wrapper(String library) {
		File tempLibraryFile = null;
		try {
			// A copy bundled as a resource is tried first; if the copy fails, tempLibraryFile
			// stays null and the java.library.path search below takes over.
			tempLibraryFile = NarSystem.getLibraryCopy(PKCS11Wrapper.class, library);
		} catch (IOException ex) {
			LOGGER.log(Level.WARNING, "Unable to copy library from resources: {0}", ex.getMessage());
		}
		try {
			if (tempLibraryFile == null) {
				File libraryFile = findLibraryFile(library);
				if (libraryFile == null)
					throw new SmartCardException("0003", new Object[]{library});
				//
				// Load a temporary copy of the library found on java.library.path
				//
				Path libraryCopy = Files.createTempFile(library, null);
				Files.copy(
						libraryFile.toPath(),
						libraryCopy,
						StandardCopyOption.REPLACE_EXISTING);
				tempLibraryFile = libraryCopy.toFile();
				tempLibraryFile.deleteOnExit();
			}

			// initialize PKCS11 library
			CK_C_INITIALIZE_ARGS pInitArgs = new CK_C_INITIALIZE_ARGS();
			// The final false means C_Initialize is not skipped, so the module is initialised with
			// pInitArgs; C_GetInfo then confirms it answers before the info is logged.
			pkcs11 = PKCS11.getInstance(
					tempLibraryFile.getAbsolutePath(),
					"C_GetFunctionList",
					pInitArgs,
					false);
			CK_INFO info = pkcs11.C_GetInfo();
			LOGGER.log(Level.INFO, info.toString());
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, null, e);
			// Both I/O and PKCS#11 failures surface as SmartCardException, so the constructor
			// never returns with pkcs11 unset.
			throw new SmartCardException(e);
		} catch (PKCS11Exception ex) {
			LOGGER.log(Level.SEVERE, null, ex);
			throw new SmartCardException(ex);
		}
	}

	public final long[] C_GetSlotList(boolean flag) throws PKCS11Exception {
		return pkcs11.C_GetSlotList(flag);
	}

	public final CK_TOKEN_INFO C_GetTokenInfo() throws PKCS11Exception {
		return C_GetTokenInfo(slotId);
	}

	public final CK_TOKEN_INFO C_GetTokenInfo(long slot) throws PKCS11Exception {
		return pkcs11.C_GetTokenInfo(slot);
	}

	public final void C_OpenSession(long flags, Object application, CK_NOTIFY notify) throws PKCS11Exception {
		// Handles cached under the previous session are discarded so lookups start fresh for the
		// new one.
		sessionHandle = pkcs11.C_OpenSession(slotId, flags, application, notify);
		publicKeyHandles.clear();
	}

	public final void C_CloseSession() throws PKCS11Exception {
		publicKeyHandles.clear();
		pkcs11.C_CloseSession(sessionHandle);
		// Reset only after the native close succeeds; if C_CloseSession throws, the old handle is
		// kept.
		sessionHandle = -1L;
	}

	public final CK_SESSION_INFO C_GetSessionInfo() throws PKCS11Exception {
		return pkcs11.C_GetSessionInfo(sessionHandle);
	}

	public final void C_Login(long userType, char[] pin) throws PKCS11Exception {
		// Cached private-key handles are dropped before login, because the objects a session can
		// see may differ once a user is logged in.
		privateKeyHandles.clear();
		pkcs11.C_Login(
				sessionHandle,
				userType,
				toUtf8Chars(pin));
	}

	/**
	 * Turns the PIN into one char per UTF-8 byte. For example, 'é' (U+00E9) encodes as 0xC3 0xA9
	 * and becomes the two chars U+00C3 and U+00A9, while ASCII PINs come through unchanged.
	 */
	private static char[] toUtf8Chars(final char[] pin) {
		byte[] utf8Bytes;
		// PKCS11 expects the PIN to be UTF-8 encoded
		try {
			utf8Bytes = new String(pin).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		//
		// But PKCS11 also wants the PIN to be passed as a char[], one byte per char
		char[] utf8Chars = new char[utf8Bytes.length];
		for (int i = 0; i < utf8Bytes.length; i++) {
			// Without the mask, a negative byte such as 0xC3 (-61) would widen to U+FFC3 instead
			// of U+00C3.
			utf8Chars[i] = (char) (utf8Bytes[i] & 0xff);
		}
		return utf8Chars;
	}

	public final void C_Logout() throws PKCS11Exception {
		privateKeyHandles.clear();
		pkcs11.C_Logout(sessionHandle);
	}

	public final void C_DestroyObject(long objectHandle) throws PKCS11Exception {
		pkcs11.C_DestroyObject(sessionHandle, objectHandle);
	}

	public final long[] C_GenerateKeyPair(CK_MECHANISM mechanism, CK_ATTRIBUTE publicTemplate[], CK_ATTRIBUTE privateTemplate[]) throws PKCS11Exception {
		long handles[] = pkcs11.C_GenerateKeyPair(sessionHandle,
				mechanism,
				publicTemplate,
				privateTemplate);
		// The native call returns the public handle first and the private handle second; each is
		// cached under the key built from its own template.
		publicKeyHandles.put(buildTemplateKey(publicTemplate), new Long(handles[0]));
		privateKeyHandles.put(buildTemplateKey(privateTemplate), new Long(handles[1]));
		return handles;
	}

	public final void C_DigestInit(CK_MECHANISM mechanism) throws PKCS11Exception {
		pkcs11.C_DigestInit(sessionHandle, mechanism);
	}

	public final void C_DigestUpdate(long directIn, byte data[], int offset, int length) throws PKCS11Exception {
		pkcs11.C_DigestUpdate(sessionHandle, directIn, data, offset, length);
	}

	public final int C_DigestFinal(byte digest[], int offset, int length) throws PKCS11Exception {
		return pkcs11.C_DigestFinal(sessionHandle, digest, offset, length);
	}

	/**
	 * The signing key is looked up by index on every call through findKeyHandle, which searches
	 * for the private-key class.
	 */
	public final void C_SignInit(CK_MECHANISM mechanism, int keyIndex) throws PKCS11Exception {
		pkcs11.C_SignInit(
				sessionHandle,
				mechanism,
				findKeyHandle(keyIndex, true)
		);
	}

	public final byte[] C_Sign(byte data[]) throws PKCS11Exception {
		return pkcs11.C_Sign(sessionHandle, data);
	}

	public final long C_CreateObject(CK_ATTRIBUTE template[]) throws PKCS11Exception {
		long handle = pkcs11.C_CreateObject(sessionHandle, template);
		// Cached under class and id or label, so a later findAndCacheHandle with a matching
		// template overwrites this entry.
		publicKeyHandles.put(buildTemplateKey(template), new Long(handle));
		return handle;
	}

	public final void C_FindObjectsInit(CK_ATTRIBUTE template[]) throws PKCS11Exception {
		pkcs11.C_FindObjectsInit(sessionHandle, template);
	}

	public final long[] C_FindObjects(long maxObjectCount) throws PKCS11Exception {
		return pkcs11.C_FindObjects(sessionHandle, maxObjectCount);
	}

	public final void C_FindObjectsFinal() throws PKCS11Exception {
		pkcs11.C_FindObjectsFinal(sessionHandle);
	}

	/**
	 * Reads CKA_VALUE from the public-key object whose CKA_ID matches keyIndex; readAttributeBytes
	 * returns null if the attribute is absent or unreadable.
	 */
	final byte[] readDataObject(int keyIndex) {
		var keyHandle = findKeyHandle(keyIndex, false);
		return readAttributeBytes(keyHandle, CKA_VALUE);
	}

	private String readLabel(long keyHandle) {
		var value = readAttribute(keyHandle, CKA_LABEL);
		if (value == null || value.pValue == null) return null;
		// The label comes back as chars, so no byte decoding is applied here.
		return new String(value.getCharArray());
	}

	final byte[] readAttributeBytes(long keyHandle, long attrType) {
		var value = readAttribute(keyHandle, attrType);
		if (value == null || value.pValue == null) return null;
		return value.getByteArray();
	}

	private void writeAttributeBytes(long keyHandle, long attrType, byte[] value) throws PKCS11Exception {
		pkcs11.C_SetAttributeValue(sessionHandle, keyHandle, new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(attrType, value)}
		);
	}

	/**
	 * Builds the label with Integer.toHexString, so index 26 searches for label "1a", and the
	 * cache key for this template becomes "0:1a" because CKO_DATA is 0.
	 */
	final long findObjectHandle(int keyIndex) {
		// Find data object handle by its hex label
		return findAndCacheHandle(new CK_ATTRIBUTE[]{
				new CK_ATTRIBUTE(CKA_CLASS, CKO_DATA),
				new CK_ATTRIBUTE(CKA_LABEL, Integer.toHexString(keyIndex))
		});
	}

	final long findKeyHandle(int keyIndex, boolean privateKey) {
		// The index is truncated to a short and written into this two-byte buffer by
		// MultiSoftToolkit.writeShort, which matches the two leading bytes that listPrivateKeyIds
		// reads back with readShort.
		var keyIdBuf = new byte[2];
		MultiSoftToolkit.writeShort(keyIdBuf, (short) 0, (short) keyIndex);
		// Find key handle by class and id
		return findAndCacheHandle(new CK_ATTRIBUTE[]{
				new CK_ATTRIBUTE(CKA_CLASS, privateKey ? CKO_PRIVATE_KEY : CKO_PUBLIC_KEY),
				new CK_ATTRIBUTE(CKA_ID, keyIdBuf)
		});
	}

	/**
	 * Returns the first matching handle, or -1 when nothing matches. Only one object is requested,
	 * so duplicates beyond the first are ignored.
	 */
	private long findAndCacheHandle(CK_ATTRIBUTE[] template) {
		var templateKey = buildTemplateKey(template);
		try {
			pkcs11.C_FindObjectsInit(sessionHandle, template);
			var handles = pkcs11.C_FindObjects(sessionHandle, 1L);
			// The search is finalised before the result is examined, so the session is free for
			// the next C_FindObjectsInit.
			pkcs11.C_FindObjectsFinal(sessionHandle);
			if (handles.length <= 0)
				return -1;
			publicKeyHandles.put(templateKey, new Long(handles[0]));
			return handles[0];
		} catch (PKCS11Exception ex) {
			// Only the message text is kept; the PKCS#11 error code is not carried into the
			// RuntimeException.
			throw new RuntimeException(ex.getMessage());
		}
	}

	final void checkLoaded() {
		// A library that has loaded is still rejected until slotId has been set to a non-negative
		// value.
		if (pkcs11 == null || slotId < 0)
			throw new SmartCardException("0001", new Object[]{libraryName});
	}

	final void checkSessionOpen() {
		checkLoaded();
		if (sessionHandle < 0)
			throw new SmartCardException("0001", new Object[]{libraryName});
	}

	/**
	 * Produces "class:id", where id is the hex of CKA_ID or the CKA_LABEL string, whichever comes
	 * later in the template. A template with neither attribute gives "0:" plus an empty id.
	 */
	private static String buildTemplateKey(CK_ATTRIBUTE[] template) {
		long objectClass = 0;
		String id = "";
		for (int i = 0; i < template.length; i++) {
			if (template[i].type == CKA_CLASS) {
				objectClass = template[i].getLong();
			} else if (template[i].type == CKA_ID) {
				id = MultiSoftToolkit.bytesToHex(template[i].getByteArray());
			} else if (template[i].type == CKA_LABEL) {
				id = (String) template[i].pValue;
			}
		}
		return objectClass + ":" + id;
	}

	private static File findLibraryFile(String library) {
		File libraryFile;
		// Maps the bare name to the platform file name, for example "foo" becomes "libfoo.so" on
		// Linux or "foo.dll" on Windows.
		String libraryName = System.mapLibraryName(library);
		//
		// Scan the library path
		String libraryPath = System.getProperty("java.library.path");
		LOGGER.log(Level.FINE, "java.library.path={0}", libraryPath);
		String[] paths = libraryPath.split(File.pathSeparator);
		// Directories are tried in path order; in each one the exact name is checked before its
		// lowercase form, and the first file that exists wins.
		for (int i = 0; i < paths.length; i++) {
			//
			// Find the file exactly as given
			libraryFile = new File(paths[i], libraryName);
			LOGGER.log(Level.FINE, "try: {0} > {1}", new Object[]{libraryFile.getAbsolutePath(), libraryFile.exists()});
			if (libraryFile.exists()) {
				return libraryFile;
			}
			//
			// Find the lowercase file name
			libraryFile = new File(paths[i], libraryName.toLowerCase());
			LOGGER.log(Level.FINE, "try: {0} > {1}", new Object[]{libraryFile.getAbsolutePath(), libraryFile.exists()});
			if (libraryFile.exists()) {
				return libraryFile;
			}
		}
		LOGGER.log(Level.WARNING, "Library not found: {0}", library);
		return null;
	}

	private CK_ATTRIBUTE readAttribute(long keyHandle, long attributeType) {
		CK_ATTRIBUTE[] attrValue = null;
		try {
			// A one-element template with no value asks the module to fill in pValue for this
			// attribute type.
			attrValue = new CK_ATTRIBUTE[]{
					new CK_ATTRIBUTE(attributeType)};
			pkcs11.C_GetAttributeValue(sessionHandle, keyHandle, attrValue);
			if (attrValue[0].pValue == null) return null;
			return attrValue[0];
		} catch (PKCS11Exception ex) {
			// CKR_ATTRIBUTE_TYPE_INVALID
			if (ex.getErrorCode() == 0x00000012) return null;
			// Every other failure is also turned into null, so callers cannot tell a missing
			// attribute from a failed read.
			LOGGER.log(Level.WARNING, "Unable to get attribute value: {0}", ex.getMessage());
			return null;
		}
	}

	/**
	 * Tries the Base64 label on the private key first, then the CKO_DATA object labelled with the
	 * hex index. Runtime errors from either step are logged, not thrown, and null means neither
	 * source gave metadata.
	 */
	final ContainerBlock getPrivateKeyInfo(int keyIndex) {
		ContainerBlock payload = null;
		try {
			payload = readPrivateKeyInfoAttribute(keyIndex);
		} catch (RuntimeException ex) {
			LOGGER.log(Level.WARNING, "Unable to read private key metainf " +
					"as attribute: {0}", ex.getMessage());
		}
		if (payload != null) return payload;
		try {
			long keyHandle = findObjectHandle(keyIndex);
			// ContainerBlock.parse receives whatever CKA_VALUE holds, which can be null when that
			// attribute cannot be read.
			payload = (keyHandle == -1) ?
					null : ContainerBlock.parse(readAttributeBytes(keyHandle, CKA_VALUE));
		} catch (RuntimeException ex) {
			LOGGER.log(Level.WARNING, "Unable to read private key metainf " +
					"as data object: {0}", ex.getMessage());
		}
		return payload;
	}

	private ContainerBlock readPrivateKeyInfoAttribute(int keyIndex) {
		long keyHandle = findKeyHandle(keyIndex, true);
		if (keyHandle == -1) return null;
		// The metainf is stored Base64-encoded in the key label
		var label = readLabel(keyHandle);
		try {
			// A null label makes decode throw NullPointerException and a non-Base64 label throws
			// IllegalArgumentException; both are treated as having no metadata.
			return ContainerBlock.parse(Base64.getDecoder().decode(label));
		} catch (NullPointerException | IllegalArgumentException ignored) {
			return null;
		}
	}

	final ContainerBlock getPrivateKeyInfoOrEmpty(int keyIndex) {
		ContainerBlock keyEntry = getPrivateKeyInfo(keyIndex);
		// Never returns null, so callers can change and save the block without a null check.
		return (keyEntry == null) ? new ContainerBlock() : keyEntry;
	}

	final void savePrivateKeyInfo(int keyIndex, ContainerBlock keyObject) {
		try {
			// A successful label write returns at once, so the data-object path runs only when the
			// token rejects the label write with a PKCS11Exception.
			writePrivateKeyInfoAttribute(keyIndex, keyObject);
			return ;
		} catch (PKCS11Exception ex) {
			LOGGER.log(Level.WARNING, "Write private key metainf: " +
					"unable to write as attribute: {0}", ex.getMessage());
		}
		try {
			long keyHandle = findObjectHandle(keyIndex);
			if (keyHandle == -1) {
				// A new data object is created on the token, private and modifiable, so later
				// saves can overwrite its CKA_VALUE instead of creating a second object.
				CK_ATTRIBUTE ckaToken = new CK_ATTRIBUTE(CKA_TOKEN, true);
				CK_ATTRIBUTE ckaPrivate = new CK_ATTRIBUTE(CKA_PRIVATE, true);
				CK_ATTRIBUTE ckaModifiable = new CK_ATTRIBUTE(CKA_MODIFIABLE, true);
				CK_ATTRIBUTE ckaValue = new CK_ATTRIBUTE(CKA_VALUE, keyObject.toBytes());
				CK_ATTRIBUTE ckaLabel = new CK_ATTRIBUTE(CKA_LABEL, Integer.toHexString(keyIndex));
				CK_ATTRIBUTE ckaClass = new CK_ATTRIBUTE(CKA_CLASS, CKO_DATA);
				CK_ATTRIBUTE[] template = {ckaToken, ckaPrivate, ckaModifiable, ckaValue, ckaLabel, ckaClass};
				C_CreateObject(template);
			} else {
				writeAttributeBytes(keyHandle, CKA_VALUE, keyObject.toBytes());
			}
		} catch (PKCS11Exception ex) {
			// Failures on this path are logged only, so the caller gets no sign that nothing was
			// saved.
			LOGGER.log(Level.SEVERE, "Write private key metainf: " +
					"unable to write private as data object: {0}", ex.getMessage());
		}
	}

	private void writePrivateKeyInfoAttribute(int keyIndex, ContainerBlock keyObject) throws PKCS11Exception {
		long keyHandle = findKeyHandle(keyIndex, true);
		// The label holds the Base64 text of the block, which is the same form
		// readPrivateKeyInfoAttribute decodes.
		writeAttributeBytes(keyHandle, CKA_LABEL, Base64.getEncoder().encode(keyObject.toBytes()));
	}

	final List listPrivateKeyIds() throws PKCS11Exception {
		List list = new ArrayList();
		CK_ATTRIBUTE[] privKeyTemplate = new CK_ATTRIBUTE[]{
				new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY)
		};
		long handles[];
		C_FindObjectsInit(privKeyTemplate);
		try {
			// At most 256 private keys are returned; the finally block ends the search even if
			// C_FindObjects throws.
			handles = C_FindObjects(256);
		} finally {
			C_FindObjectsFinal();
		}
		for (long handle : handles) {
			byte[] id = readAttributeBytes(handle, CKA_ID);
			// Keys whose CKA_ID is missing or shorter than two bytes have no index and are
			// skipped.
			if (id == null || id.length < 2) continue;
			short keyIndex = MultiSoftToolkit.readShort(id, 0);
			var label = readLabel(handle);
			ContainerBlock keyEntry = null;
			try {
				keyEntry = ContainerBlock.parse(Base64.getDecoder().decode(label));
			} catch (NullPointerException | IllegalArgumentException ignored) {}
			if (keyEntry == null) {
				long keyHandle = findObjectHandle(keyIndex);
				if (keyHandle == -1)
					continue;
				keyEntry = ContainerBlock.parse(readAttributeBytes(keyHandle, CKA_VALUE));
				if (keyEntry == null)
					continue;
				// update private key metainf to an attribute
				try {
					// Metadata found only in a data object is copied into the key's label, so the
					// next lookup finds it through the first path; the data object itself is left
					// in place.
					writePrivateKeyInfoAttribute(keyIndex, keyEntry);
				} catch (PKCS11Exception ex1) {
					LOGGER.log(Level.WARNING, "Get private keys info: unable to write private key metainf as attribute: {0}", ex1.getMessage());
				}
			}
			if (keyEntry.getPayload() == null)
				continue;
			// Only the low byte of the index is kept and it must be 1 to 127; for example, index
			// 0x0180 has low byte 0x80, which is -128 as a byte, so it is skipped.
			if ((byte) keyIndex <= (byte) 0)
				continue;
			// Each entry is the index byte followed by the payload; index 5 with a three-byte
			// payload gives four bytes [5, p0, p1, p2].
			byte[] idList = new byte[keyEntry.getPayload().length + 1];
			idList[0] = (byte) keyIndex;
			System.arraycopy(keyEntry.getPayload(), 0, idList, 1, keyEntry.getPayload().length);
			list.add(idList);
		}
		return list;
	}

}
