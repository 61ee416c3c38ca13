/*
 * Adapts a USB token to DeviceAPI through a static backend, chosen when the class loads. Per-token
 * key metadata lives in a device file: the current-key params take 8 bytes at offset 0 (descriptor
 * 0), a 4-byte usage counter sits at offset 8, and the future-key params take 8 bytes at offset 64
 * (descriptor 1). A value of all ones marks a descriptor as empty. The device list from
 * loadDevices and the keypair list from enumKeypairs are cached in the singleton and read back
 * later by index. Several operations open a backend session and close it only if they opened it
 * themselves.
 */
package com.melrinia.security.token.author.securetoken318;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.token.DeviceAPI;
import com.melrinia.security.token.DeviceContext;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.DeviceStorageHelper;
import com.melrinia.security.token.KeypairInfo;
import com.melrinia.security.token.SessionContext;
import com.melrinia.security.token.Utils;

import java.util.Vector;

public final class SecureToken318Device extends DeviceAPI {

	/**
	 * Single shared instance; the constructor is private, so every caller shares the cached lists
	 * below.
	 */
	private static SecureToken318Device INSTANCE = new SecureToken318Device();
	
	private static TokenDevice backend;
	
	/**
	 * Replaced by each loadDevices call; getDeviceContext indexes into it.
	 */
	private Vector cardNames = new Vector();
	/**
	 * Replaced by each enumKeypairs call and read by getKeypairInfo and getFutureKeypairInfo, so
	 * enumKeypairs must run first.
	 */
	private Vector keypairInfos = new Vector();
	
	static {
		// Catching Throwable means Errors from constructing or probing the first backend also
		// switch to AuthorJniDevice. The getDllVersion2 call is only a probe, and its result is
		// discarded.
		try {
			backend = new AuthorTokenDevice();			
			backend.getDllVersion2();
		} catch(Throwable e) {
			backend = new AuthorJniDevice();
		}
	}

	private SecureToken318Device() {
	}
	
	public static SecureToken318Device getInstance() {
		return INSTANCE;
	}
	
	public boolean canBeUsed() {
		try {
			// Any throwable from the probe reports the device as unusable; a null result still
			// counts as usable.
			backend.enumDevices2(1, true);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
	
	public boolean canUseManyConnections() {
		return false;
	}
	
	public String getType(DeviceContext context) {
		return "USB-Token";
	}
	
	public String getVendorName() {
		return "AUTHOR";
	}
	
	public String getProductName(DeviceContext context) {
		return "Secure Token 318";
	}
	
	public String getStorageName() {
		return "securetoken318";
	}
	
	public int maxKeypairsCount() {
		return 1;
	}

	public int getPINAttempts() {
		return 7;
	}
	
	public int getPUKAttempts() {
		return 3;
	}
	
	public boolean hasPUKCode() {
		return true;
	}
	
	public int getKeyLength() {
		return 191;
	}
	
	public String getiBankParamsId() {
		return "DEFAULT_2";
	}
	
	
	/**
	 * Queries indices 1 to 128 and stops at the first null name, so a gap ends the scan. When a
	 * terminal factory is available, names it does not list are skipped. The usage count is raised
	 * only for cards that are kept.
	 */
	protected int loadDevices() {
		cardNames = new Vector();
		for(int i = 1; i <= 128; i++) {
			String cardName = backend.enumDevices2(i, true);
			if (cardName == null) break;
			if (DeviceStorageHelper.isTerminalFactoryAvaliable() && !DeviceStorageHelper.containsTerminal(cardName)) continue;
			cardNames.addElement(cardName);
			DeviceStorageHelper.increaseCardUsing(cardName);
		}
		
		return cardNames.size();
	}
	
	/**
	 * Returns the count cached by the last loadDevices call without scanning again.
	 */
	public int enumDevices() {
		return cardNames.size();
	}

	public static Integer getRemainingAttempts(int i) {
		return backend.createContext2(3);
	}


	public DeviceContext getDeviceContext(int i) {
		// An index outside the list makes Vector.get throw ArrayIndexOutOfBoundsException before
		// the null check runs.
		String deviceID = (String)cardNames.get(i);
		if ( deviceID == null )  throw new IllegalArgumentException("Illegal argument i");
		return new TokenDeviceContext(deviceID);
	}

	// uses up the remaining PIN attempts with a wrong PIN
	private static void wipeData(int phys) {
		// Reads the remaining count first, then fails that many times; exceptions are swallowed so
		// that every attempt runs.
		int rem = backend.getPinRemAttempts(phys);
		byte[] toFuckTry = Utils.getCompressed8(new byte[]{0});
		for(int i = 0; i < rem; i++) {
			try { backend.checkPin2(phys, toFuckTry); } catch(Exception e) {}
		}
	}
	
	/**
	 * Returns 0 if the session is already authenticated, 3 if no PUK attempts remain (after
	 * wiping), 2 if no PIN attempts remain, and 1 otherwise.
	 */
	public int getState(DeviceContext context) {
		TokenDeviceContext tokenDC = (TokenDeviceContext)context;
		TokenSession session = TokenSession.getSession(tokenDC);
		if (session.isAuthenticated()) return 0;
		int phys = tokenDC.getHandle();
		boolean continueOperation = false;
		try {
			// If the open throws, the flag stops this method from closing a session it did not
			// open.
			backend.openSession2(phys, tokenDC.getDeviceId());
		} catch(SecureTokenException e) {
			continueOperation = true;
		}
		
		if (backend.getPukRemAttempts(phys) == 0) {
			wipeData(phys);
			return 3;
		}
		
		if (backend.getPinRemAttempts(phys) == 0) {
			return 2;
		}
		
		if (!continueOperation) {
			try {
				backend.closeSession2(phys);
			} catch(SecureTokenException e) {}
		}
		
		return 1;
	}
	
	
	public String getSerialNumber(DeviceContext context) {
		TokenDeviceContext tokenDC = (TokenDeviceContext)context;		
		return tokenDC.getTokenName();
	}
	
	
	public void format(DeviceContext context) {
		throw new RuntimeException("unimplemented method");
	}

	/**
	 * Replaces the default codes from the literal with the given PIN and PUK, verifies the new
	 * PIN, and marks both descriptors and the counter empty. It then logs out and makes the
	 * backend forget the PIN.
	 */
	public void init(DeviceContext context, String name, byte[] pin, byte[] puk) {
		TokenDeviceContext tokenDC = (TokenDeviceContext)context;
		
		int phys = tokenDC.getHandle();
		boolean continueOperation = false;
		try {
			backend.openSession2(phys, tokenDC.getDeviceId());
		} catch(SecureTokenException e) {
			continueOperation = true;
		}
		try {			
			/* replace the default codes with the specified PIN and PUK */
			backend.changePin2(phys, "88888888".getBytes(), Utils.getCompressed8(pin), 2);
			backend.changePin2(phys, "88888888".getBytes(), Utils.getCompressed8(puk), 1);
			backend.checkPin2(phys, Utils.getCompressed8(pin));
					
				
			/* erase keys descriptor info */
			writeKeypairValue(phys, 0xFFFFFFFFFFFFFFFFL, 0);
			writeKeypairValue(phys, 0xFFFFFFFFFFFFFFFFL, 1);
			// Writes the counter as all ones, which Utils.getIntValue reads back as -1 if it is a
			// signed int.
			writeKeypairCounter(phys, 0xFFFFFFFF);			

			TokenSession.getSession(tokenDC).logout();
			backend.forgetPin2(phys);
		} finally {
			// The session is closed only if this method opened it, even when a step above throws.
			if (!continueOperation) {
				try {
					backend.closeSession2(phys);
				} catch(SecureTokenException e) {}
			}
		}
	}

	/**
	 * In this class mode 0 is a PIN change checked against the old PIN, mode 1 changes the PUK,
	 * and mode 2 sets the PIN (see init and unlock).
	 */
	public void changePin(DeviceContext context, byte[] oldPin, byte[] newPin) {
		TokenDeviceContext tokenDC = (TokenDeviceContext)context;
		backend.changePin2(
				tokenDC.getHandle().intValue(), 
				Utils.getCompressed8(oldPin), Utils.getCompressed8(newPin), 
				0);
	}

	public void changePuk(DeviceContext context, byte[] oldPuk, byte[] newPuk) {
		TokenDeviceContext tokenDC = (TokenDeviceContext)context;
		int phys = tokenDC.getHandle();
		backend.changePin2(
				phys, 
				Utils.getCompressed8(oldPuk), Utils.getCompressed8(newPuk), 
				1);
		// A PUK attempt may have used up the last try, so the data is wiped as soon as the count
		// reaches zero.
		if (backend.getPukRemAttempts(phys) == 0) {
			wipeData(phys);
		}
	}

	/**
	 * Sets a new PIN using the PUK (mode 2); as in changePuk, a used-up PUK leads to a wipe.
	 */
	public void unlock(DeviceContext context, byte[] puk, byte[] newPin) {
		TokenDeviceContext tokenDC = (TokenDeviceContext)context;
		int phys = tokenDC.getHandle();
		backend.changePin2(
				phys, 
				Utils.getCompressed8(puk), Utils.getCompressed8(newPin), 
				2);
		if (backend.getPukRemAttempts(phys) == 0) {
			wipeData(phys);
		}
	}

	public String getName(DeviceContext context) {
		TokenSession session = TokenSession.getSession(context);
		return session.getName();
	}

	/**
	 * The high 16 bits give the major version and the low 16 bits the minor, which is zero-padded
	 * to two digits. For example 0x00020005 gives "2.05" and 0x0001000C gives "1.12". A
	 * RuntimeException from the backend gives null.
	 */
	public String getDriverVersion(DeviceContext context) {
		int ver = 0;
		try { ver = backend.getDllVersion2(); } catch(RuntimeException e) { return null; }
		int mainVer = ver >> 16, subVer = ver & 0xFFFF;
		String strVer = String.valueOf(mainVer) + '.' + ((subVer < 10) ? "0" : "") + String.valueOf(subVer);
		return new String(strVer);
	}

	public String getFirmwareVersion(DeviceContext context) {
		return null;
	}

	/**
	 * Uses the session name as the sign that a key is stored; DeviceException 211 is the same code
	 * that SecureTokenException maps from 0x0062.
	 */
	public void checkAnyKeyStored(DeviceContext context) {
		if (getName(context) == null) 
			throw new DeviceException(211);
	}

	/**
	 * A failed open is ignored and the session is left for closeSession to end. A used-up PUK
	 * wipes the data before the PIN check. An exception from checkPin2 propagates, and then no
	 * SessionContext is returned.
	 */
	public SessionContext openSession(DeviceContext context, byte[] pin) {
		TokenDeviceContext tokenDC = (TokenDeviceContext)context;
		int phys = tokenDC.getHandle();
		
		try {	
			backend.openSession2(phys, tokenDC.getDeviceId());
		} catch(SecureTokenException e) {}
		
		if (backend.getPukRemAttempts(phys) == 0) {
			wipeData(phys);
		}
		backend.checkPin2(phys, Utils.getCompressed8(pin));
		
		return new SessionContext(context);
	}
	
	/**
	 * Forgets the PIN before closing; each step swallows SecureTokenException, so closing is still
	 * tried if forgetting fails.
	 */
	public void closeSession(SessionContext context) {
		TokenDeviceContext tokenDC = (TokenDeviceContext) context.getDeviceContext();		
		try {	
			backend.forgetPin2(tokenDC.getHandle());
		} catch(SecureTokenException e) {}
		try {	
			backend.closeSession2(tokenDC.getHandle());
		} catch(SecureTokenException e) {}
	}

	/**
	 * The name lives on the TokenSession for the device context; both descriptors report this same
	 * name.
	 */
	public void rename(SessionContext context, String newName) {
		TokenSession session = TokenSession.getSession(context.getDeviceContext());
		session.setName(newName);
	}

	public boolean isInsertNewKeySupported() {
		return true;
	}

	/**
	 * Always creates a future key. If descriptor 0 is empty, that key is activated as the current
	 * key and the method returns 0; otherwise it stays the future key and the method returns 1. In
	 * both cases the descriptor is left marked empty until storePrivateKey writes its params.
	 */
	public int generateKeypair(SessionContext context) {
		TokenDeviceContext tokenDC = (TokenDeviceContext)context.getDeviceContext();
		
		backend.createFutureKey2(tokenDC.getHandle());

		if (!hasCurrentKey(tokenDC.getHandle())) {			
			backend.activateFutureKey2(tokenDC.getHandle());
			writeKeypairValue(tokenDC.getHandle().intValue(), 0xFFFFFFFFFFFFFFFFL, 0);

			return 0;
		} else { 
			writeKeypairValue(tokenDC.getHandle().intValue(), 0xFFFFFFFFFFFFFFFFL, 1);
			
			return 1;
		}
	}
	
	/**
	 * Both branches call the one-argument overload, so the OID does not change the key that is
	 * generated.
	 */
	public int generateKeypair(SessionContext context, byte[] parameterSetOID) {
		if (parameterSetOID == null) return generateKeypair(context);
		else return generateKeypair(context);
	}

	/**
	 * Lists the current keypair and then the future one. A descriptor whose public key cannot be
	 * read is reset to empty: for descriptor 0 both descriptors are reset and 0 is returned, and
	 * for descriptor 1 only it is reset and 1 is returned.
	 */
	public int enumKeypairs(SessionContext context) {
		keypairInfos = new Vector();
		KeypairInfo keypair = buildKeypairInfo(context.getDeviceContext(), 0);
		
		if (keypair != null) {
			TokenDeviceContext tokenDC = (TokenDeviceContext)context.getDeviceContext();
			try {
				backend.getOwnerPublicKey2(tokenDC.getHandle(), true);
			} catch(SecureTokenException e) {
				writeKeypairValue(tokenDC.getHandle(), 0xFFFFFFFFFFFFFFFFL, 0);
				writeKeypairValue(tokenDC.getHandle(), 0xFFFFFFFFFFFFFFFFL, 1);
				return keypairInfos.size();
			}
			keypairInfos.add(keypair);
			
			keypair = buildKeypairInfo(context.getDeviceContext(), 1);
			if (keypair != null) {
				try {
					backend.getFutureKey2(tokenDC.getHandle(), true);
				} catch(SecureTokenException e) {
					writeKeypairValue(tokenDC.getHandle(), 0xFFFFFFFFFFFFFFFFL, 1);					
					return keypairInfos.size();
				}
				keypairInfos.add(keypair);
			}
		}

		return keypairInfos.size();
	}

	/**
	 * Valid indices run from 0 to size - 1 of the list last built by enumKeypairs.
	 */
	public KeypairInfo getKeypairInfo(SessionContext context, int i) {
		if ((i + 1) > keypairInfos.size() || i < 0) throw new IllegalArgumentException("Illegal argument i");
		return (KeypairInfo)keypairInfos.get(i);
	}

	/**
	 * Records params for a key made by generateKeypair. Id 0 is accepted only when a current key
	 * exists and no future key does. Id 1 is accepted only when both exist and descriptor 1 is
	 * still empty. The counter is written before these checks, so it stays updated even when the
	 * method throws.
	 */
	public void storePrivateKey(SessionContext context, int keypairID, int newUsingCounter, long params, String keyName) {
		boolean currentKeyExists = false;
		
		boolean futureKeyExists = false;		
		TokenDeviceContext tokenDC = (TokenDeviceContext)context.getDeviceContext();

		writeKeypairCounter(tokenDC.getHandle().intValue(), newUsingCounter);
		
		// Whether each key exists is learned from whether reading its public key throws; the keys
		// returned are discarded.
		try {
			backend.getOwnerPublicKey2(tokenDC.getHandle().intValue(), false);
			currentKeyExists = true;
		} catch(SecureTokenException e) {
			// do nothing
		}
		try {
			backend.getFutureKey2(tokenDC.getHandle().intValue(), false);
			futureKeyExists = true;			
		} catch(SecureTokenException e) {
			// do nothing
		}

		
		if (currentKeyExists && !futureKeyExists && keypairID == 0) {
			writeKeypairValue(tokenDC.getHandle().intValue(), params, keypairID);
			rename(context, keyName);
		} else 
			if (currentKeyExists && futureKeyExists && keypairID == 1) {				
				if(!hasFutureKey(tokenDC.getHandle()))
				{
					writeKeypairValue(tokenDC.getHandle().intValue(), params, keypairID);
					rename(context, keyName);
				} else {
					throw new IllegalStateException("Future descriptor not empty.");
				}
			} else {
				throw new IllegalStateException("Illegal store key sequence.");
			}

	}

	/**
	 * Both ids rename the same session name, because the token keeps a single name.
	 */
	public void renamePrivateKey(SessionContext context, int privateKeyId, String newName) {
		if ((privateKeyId == 0) || (privateKeyId == 1))
			rename(context, newName);
		else 
			throw new IllegalArgumentException("Illegal argument privateKeyId");
	}

	public void removePrivateKey(SessionContext context, int privateKeyId) {
		throw new RuntimeException("unimplemented method");		
	}

	/**
	 * Only checks that the ids are 0 and 1; nothing is written.
	 */
	public void addFutureKey(SessionContext context, int privateKeyId, int futurePrivateKeyId) {
		if ( (privateKeyId != 0) || (futurePrivateKeyId != 1)) throw new IllegalArgumentException("Illegal key identifier");
	}

	public KeypairInfo getFutureKeypairInfo(SessionContext context, int privateKeyId) {
		if (privateKeyId != 0) throw new IllegalArgumentException("Illegal key identifier");
		return getKeypairInfo(context, 1);
	}

	public void activateFutureKey(SessionContext context, int privateKeyId, int futurePrivateKeyId) {
		if ( (privateKeyId != 0) || (futurePrivateKeyId != 1)) throw new IllegalArgumentException("Illegal key identifier");
		TokenDeviceContext tokenDC = (TokenDeviceContext)context.getDeviceContext();
		int phys = tokenDC.getHandle();
		// Error 98 is 0x0062, which SecureTokenException maps to 211.
		if (! (hasFutureKey(phys) && hasCurrentKey(phys))) {
			throw new SecureTokenException(98);
		} 
		
		// The future params are read before activation, and descriptor 1 is then reset to the
		// all-ones empty marker.
		long futureParams = readKeypairValue(phys, 1);		
		backend.activateFutureKey2(phys);
		// The current descriptor takes over the params of the key that was just activated.
		writeKeypairValue(phys, futureParams, 0);
		writeKeypairValue(phys, 0xFFFFFFFFFFFFFFFFL, 1);
		
	}


	/**
	 * Id 1 reads the future key and id 0 the current key; any other id throws
	 * IllegalArgumentException.
	 */
	public byte[] getPublicKey(SessionContext context, int privateKeyId) {
		TokenDeviceContext tokenDC = (TokenDeviceContext)context.getDeviceContext();
		
		if (privateKeyId == 1) 
			return backend.getFutureKey2(tokenDC.getHandle().intValue(), true);
		else 
			if (privateKeyId == 0)
				return backend.getOwnerPublicKey2(tokenDC.getHandle().intValue(), true);
			else 
				throw new IllegalArgumentException("Illegal key identifier");
	}

	
	public byte[][] getCertList(SessionContext context, int privateKeyInd) {
		throw new RuntimeException("Unsupported method");
	}

	
	/**
	 * Id 1 signs with the future key and id 0 with the current key, the same id mapping as
	 * getPublicKey.
	 */
	public byte[] signHash(SessionContext context, int privateKeyId, byte[] hashValue) {
		TokenDeviceContext tokenDC = (TokenDeviceContext)context.getDeviceContext();
		
		if (privateKeyId == 1) 
			return backend.signHashWithFutureKey2(tokenDC.getHandle().intValue(), hashValue);
		else
			if (privateKeyId == 0)
				return backend.signHash2(tokenDC.getHandle().intValue(), hashValue);
			else 
				throw new IllegalArgumentException("Illegal key identifier");
	}

	
	/**
	 * Closes the session before destroying the context. DeviceException is caught, so
	 * SecureTokenException is caught too, and the destroy step still runs if the close fails.
	 */
	protected void cleanUp(DeviceContext deviceContext) {
		TokenDeviceContext context = (TokenDeviceContext)deviceContext;
		try {
		backend.closeSession2(context.getHandle().intValue());
		} catch(DeviceException e) {}
		
		try {
		backend.destroyContext2(context.getHandle().intValue());
		} catch(DeviceException e) {}

		
	}

	
	/**
	 * Returns null for an empty descriptor, or when a SecureTokenException occurs before the
	 * result is built. The counter and the name are shared, so both descriptors report the same
	 * values.
	 */
	private KeypairInfo buildKeypairInfo(DeviceContext deviceContext, int descriptor) {
		TokenDeviceContext context = (TokenDeviceContext) deviceContext;
		if (descriptor == 0 && !hasCurrentKey(context.getHandle())) return null;
		if (descriptor == 1 && !hasFutureKey(context.getHandle())) return null;
		KeypairInfo result = null;
		try {
			long params = readKeypairValue(context.getHandle().intValue(), descriptor);
			byte buffer4[] = new byte[4];
			
			// the usage counter is stored at offset 8
			backend.readFile2(context.getHandle(), 8, buffer4, 0, buffer4.length);
		    int counter = Utils.getIntValue(buffer4);
			String keypairName = getName(deviceContext);			
			result = new KeypairInfo(descriptor, keypairName, counter, getiBankParamsId(), params);
			// Only the current keypair links to a future one, and only when descriptor 1 is
			// non-empty.
			if (descriptor == 0) {
				if (hasFutureKey(context.getHandle()))  
					result.addFutureKeyId(1);
			}
		} catch(SecureTokenException e) {}
		return result;
	}

	
	// the future key descriptor is stored at offset 64, the current one at offset 0
	private static long readKeypairValue(int phys, int type) { 
		byte[] buffer = new byte[8];
		int offset = type == 1 ? 64 : 0;
		backend.readFile2(phys, offset, buffer, 0, buffer.length);
		return Utils.getLongValue(buffer);
	}

	/**
	 * Utils.getBytesFromLong fills the 8-byte slot at 0 or 64; the current slot ends before the
	 * counter at offset 8.
	 */
	private static void writeKeypairValue(int phys, long value, int type) {
	    byte[] buffer = Utils.getBytesFromLong(value);	    
	    int offset = (type == 1) ? 64 : 0;
		backend.writeFile2(phys, offset, buffer, 0, buffer.length);		
	}
	
	private static void writeKeypairCounter(int phys, int counter) {
	    byte[] buffer = Utils.getBytesFromInt(counter);
		backend.writeFile2(phys, 8, buffer, 0, buffer.length);		
	}
	
	/**
	 * A descriptor holding anything other than all ones counts as present.
	 */
	private boolean hasFutureKey(int phys) {
		long futureKeyParams = readKeypairValue(phys, 1);
		if (futureKeyParams == 0xFFFFFFFFFFFFFFFFL) return false;
		else return true;
	}
	
	private boolean hasCurrentKey(int phys) {
		long futureKeyParams = readKeypairValue(phys, 0);
		if (futureKeyParams == 0xFFFFFFFFFFFFFFFFL) return false;
		else return true;
	}

	
	/**
	 * Opens a session if one is not already open, reads the UID, and closes the session again only
	 * if it opened it. Long.toHexString drops leading zeros, so 255 gives "ff"; a negative UID
	 * gives 16 hex digits. The result is null if getUid throws.
	 */
	static String readLongHex(int nodeId, String nexusName) {
		boolean continueOperation = false;
		try {
			backend.openSession2(nodeId, nexusName);
		} catch(SecureTokenException e) {
			continueOperation = true;
		}
		
		Long longHex = null;
		try {
			longHex = backend.getUid(nodeId);
		} catch(SecureTokenException e) {}
		
		if (!continueOperation) {			
			try {
				backend.closeSession2(nodeId);
			} catch(SecureTokenException e) {}
		}

		return (longHex == null) ? null : Long.toHexString(longHex.longValue());
	}

	protected boolean isCertificatesSupported(int privateKeyInd) {
		return false;
	}

	/**
	 * Ignores both arguments and returns the DER encoding of one fixed parameter set.
	 */
	public byte[] getKeypairParams(SessionContext context, int privateKeyInd) {
		return AnyAsn1Object.Asn1Utils.getEncoded(ParamsFactory.create(ParameterSets.paramA, DSTU4145ECParams.DEFAULT_5, NibbleMatrix.tableA));
	}

	/**
	 * Secure copy is not offered; each scp method below throws.
	 */
	protected boolean scpIsSupport(DeviceContext context) {
		return false;
	}
	
	
	protected byte[] scpPrepare(SessionContext context,
			byte[] senderScr, byte[] receiverScr) {
		throw new RuntimeException("Unsupported method");
	}


	protected byte[][] scpInit(SessionContext context, byte[] parameters) {
		throw new RuntimeException("Unsupported method");
	}


	protected void scpConnect(SessionContext context, byte[][] sessionKeys) {
		throw new RuntimeException("Unsupported method");
	}



	protected byte[] scpCopy(SessionContext context, int privateKeyId) {
		throw new RuntimeException("Unsupported method");
	}


	protected int scpPaste(SessionContext context, byte[] keyBlob, byte[] certs) {
		throw new RuntimeException("Unsupported method");
	}


	protected void scpDisconnect(SessionContext context) {
		throw new RuntimeException("Unsupported method");	
	}

	public void setCertList(SessionContext context, int certIndex, byte[][] serializedTaggedCertList) {
		throw new RuntimeException("Unsupported method");	
		
	}
	
	public byte[] getCert(SessionContext context, int certIndex) {
		throw new RuntimeException("Unsupported method");	
	}		
}
