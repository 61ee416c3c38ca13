/*
 * Implements TokenDevice by forwarding each call to a shared AuthorJNI instance and turning the
 * native integer result into either a return value or an exception. Most methods take an int
 * context handle of the kind createContext2 returns. The native call fills one-element arrays or
 * byte buffers. Result 0 means success, and any other result throws SecureTokenException with that
 * code, except in enumDevices2, the PIN methods and getDllVersion2. Key and signature bytes from
 * the native layer are reversed in 24- or 48-byte blocks before they are returned.
 */
package com.melrinia.security.token.author.securetoken318;

import com.melrinia.security.token.AuthorJNI;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.Utils;

/**
 * TokenDevice implementation backed by AuthorJNI.
 */
public final class AuthorJniDevice implements TokenDevice {

	/**
	 * Shared by all instances. Each constructor call overwrites it with AuthorJNI.getInstance().
	 * If that call throws, the Throwable is discarded and the field keeps its previous value,
	 * which is null until a call succeeds.
	 */
	private static AuthorJNI jni = null;
	
	AuthorJniDevice() {
		try {
			jni = AuthorJNI.getInstance();
		} catch (Throwable e) {}
	}
	
	@Override
	public final synchronized String enumDevices2(int no, boolean waitForEvent) {
		// Only zero is rejected. Any other value, negative included, goes straight to the native
		// enumeration, which is always asked for devices with a card.
		if (no == 0) {
			throw new IllegalArgumentException("no must be >= 1");
		}
		// One byte more than the 72-character limit that openSession2 enforces. The whole buffer
		// becomes a String in the platform charset and is trimmed, which drops leading and
		// trailing characters up to space, zero bytes included.
		byte[] deviceId = new byte[73];
		long t = System.currentTimeMillis();
		int res = jni.enumDevices(no, true, deviceId);
		trace("enumDevices(no: " + no + ", withCard: true) --> res: " + res);
		switch (res) {
		case 0:
			trace(", devId: \"" + new String(deviceId).trim() + "\", time: " + (System.currentTimeMillis() - t) + "\n");
			return new String(deviceId).trim();
		default:
			trace(", time: " + (System.currentTimeMillis() - t) + "\n");
		}
		// A nonzero result returns null rather than throwing, so callers detect the absence of a
		// device by null.
		return null;
	}

	@Override
	public final synchronized int createContext2(int pinPolicy) {
		// The native call writes the new context handle into this one-element array, and that
		// handle is what the method returns.
		int[] ctx = {0};
		long t = System.currentTimeMillis();
		int res = jni.createContext(ctx);
		trace("createContext() --> res: " + res);
		switch (res) {
		case 0:
			trace(", ctx: " + ctx[0] + ", time: " + (System.currentTimeMillis() - t) + "\n");
			return ctx[0];
		default:
			trace(", time: " + (System.currentTimeMillis() - t) + "\n");
			throw new SecureTokenException(res);
		}
	}

	@Override
	public final synchronized void destroyContext2(int ctx) {
		long t = System.currentTimeMillis();
		int res = jni.destroyContext(ctx);
		trace("destroyContext(ctx: " + ctx + ") --> res: " + res + ", time: " + (System.currentTimeMillis() - t) + "\n");
		switch (res) {
		case 0:
			break;
		default:
			throw new SecureTokenException(res);
		}
	}
	
	@Override
	public final synchronized void openSession2(int ctx, String deviceId) {
		// Ids longer than 72 characters are rejected before any native call. A null deviceId fails
		// here with NullPointerException.
		if (deviceId.length() > 72) {
			throw new IllegalArgumentException("device name too long");
		}
		long t = System.currentTimeMillis();
		int res = jni.openSession(ctx, deviceId);
		trace("openSession(ctx: " + ctx + ", devId: \"" + deviceId + "\") --> res: " + res + ", time: " + (System.currentTimeMillis() - t) + "\n");
		switch (res) {
		case 0:
			break;
		default:
			throw new SecureTokenException(res);
		}
	}

	@Override
	public final synchronized void closeSession2(int ctx) {
		long t = System.currentTimeMillis();
		int res = jni.closeSession(ctx);
		trace("closeSession(ctx: " + ctx + ") --> res: " + res + ", time: " + (System.currentTimeMillis() - t) + "\n");
		switch (res) {
		case 0:
			break;
		default:
			throw new SecureTokenException(res);
		}
	}

	@Override
	public final synchronized long getUid(int ctx) {
		// The native call stores the UID in this one-element array. It is read only when the
		// result is 0.
		long[] uid = {0};
		long t = System.currentTimeMillis();
		int res = jni.getUID(ctx, uid);
		trace("getUID(ctx: " + ctx + ") --> res: " + res + ", time: " + (System.currentTimeMillis() - t));
		switch (res) {
		case 0:
			trace(", uid: " + uid[0] + "\n");
			return uid[0];
		default:
			throw new SecureTokenException(res);
		}
	}

	@Override
	public final synchronized void checkPin2(int ctx, byte[] pin) {
		// The PIN must be exactly 8 bytes. No padding or trimming is applied, so 7 or 9 bytes
		// throw.
		if (pin.length != 8) {
			throw new IllegalArgumentException("PIN code must be 8 symbols length.");
		}
		long t = System.currentTimeMillis();
		int res = jni.checkPin(ctx, pin);
		trace("checkPin(ctx: " + ctx + ", pin: \"********\") --> res: " + res + ", time: " + (System.currentTimeMillis() - t) + "\n");
		// Result 0 returns. 0xe0 throws DeviceException(208). 0xe1 to 0xef throw
		// DeviceException(202, res - 0xe0), so 0xe3 gives a second argument of 3. Anything else,
		// values below 0xe0 included, throws SecureTokenException(res).
		if (res == 0) {
			return;
		} else if (res == 0xe0) {
			throw new DeviceException(208);
		} else if (res > 0xe0 && res <= 0xef) {
			throw new DeviceException(202, res - 0xe0);
		} else {
			throw new SecureTokenException(res);
		}
	}
	
	@Override
	public final synchronized void forgetPin2(int ctx) {
		long t = System.currentTimeMillis();
		int res = jni.forgetPin(ctx);
		trace("forgetPin(ctx: " + ctx + ") --> res: " + res + ", time: " + (System.currentTimeMillis() - t) + "\n");
		switch (res) {
		case 0:
			break;
		default:
			throw new SecureTokenException(res);
		}
	}

	@Override
	public final synchronized void changePin2(int ctx, byte[] oldPin, byte[] newPin, int pinType) {
		// Both arrays must be exactly 8 bytes, checked before the native call.
		if (oldPin.length != 8 || newPin.length != 8) {
			throw new IllegalArgumentException("PIN and PUK code must be 8 symbols length.");
		}
		long t = System.currentTimeMillis();
		int res = jni.changePin(ctx, oldPin, newPin, pinType);
		trace("changePin(ctx: " + ctx + ", oldPin: \"********\", newPin: \"********\", func: " + pinType + ") --> res: " + res + ", time: " + (System.currentTimeMillis() - t) + "\n");
		// Uses the same code ranges as checkPin2, with pinType choosing the code. pinType 0 gives
		// 208 or 202, and any other value gives 209 or 203. For example, res 0xe5 with pinType 1
		// throws DeviceException(203, 5).
		if (res == 0) {
			return;
		} else if (res == 0xe0) {
			if (pinType == 0) {
				throw new DeviceException(208);
			} else {
				throw new DeviceException(209);
			}
		} else if (res > 0xe0 && res <= 0xef) {
			throw new DeviceException((pinType == 0 ? 202 : 203), res - 0xe0);
		} else {
			throw new SecureTokenException(res);
		}
	}

	/**
	 * Reverses len bytes starting at off, in place. With len 0 or 1, i < j is false at once and
	 * nothing changes. Callers reverse the key halves separately and each signature as one block.
	 */
	private static void reverseRange(byte[] arr, int off, int len) {
		int i = off, j = off + len - 1;
		while (i < j) {
			byte b = arr[i];
			arr[i] = arr[j];
			arr[j] = b;
			i++; j--;
		}
	}
	
	@Override
	public final synchronized byte[] getOwnerPublicKey2(int ctx, boolean signKey) {
		// A sign key takes 24 bytes and any other key takes 48. The native flag byte is 1 for a
		// sign key and 0 otherwise.
		byte[] pubKey = new byte[signKey ? 24 : 24 * 2];
		long t = System.currentTimeMillis();
		int res = jni.getOwnerPublicKey(ctx, pubKey, (byte) (signKey ? 1 : 0));
		trace("getOwnerPublicKey(ctx: " + ctx + ", shrinked: " + signKey + ") --> res: " + res + ", time: " + (System.currentTimeMillis() - t));
		switch (res) {
		case 0:
			break;
		default:
			throw new SecureTokenException(res);
		}
		// Each 24-byte half is reversed on its own. Bytes 0..23 become 23..0 and bytes 24..47
		// become 47..24, so the two halves keep their positions. Nothing is reversed when the
		// native call fails.
		reverseRange(pubKey, 0, 24);
		if (!signKey) {
			reverseRange(pubKey, 24, 24);
		}
		trace(", pubKey: " + Utils.bytes2hex(pubKey) + "\n");
		return pubKey;
	}

	@Override
	public final synchronized void createFutureKey2(int ctx) {
		long t = System.currentTimeMillis();
		int res = jni.createFutureKey(ctx);
		trace("createFutureKey(ctx: " + ctx + ") --> res: " + res + ", time: " + (System.currentTimeMillis() - t) + "\n");
		switch (res) {
		case 0:
			break;
		default:
			throw new SecureTokenException(res);
		}
	}

	@Override
	public final synchronized void activateFutureKey2(int ctx) {
		long t = System.currentTimeMillis();
		int res = jni.activateFutureKey(ctx);
		trace("activateFutureKey(ctx: " + ctx + ") --> res: " + res + ", time: " + (System.currentTimeMillis() - t) + "\n");
		switch (res) {
		case 0:
			break;
		default:
			throw new SecureTokenException(res);
		}
	}

	@Override
	public final synchronized byte[] getFutureKey2(int ctx, boolean signKey) {
		// Same buffer sizing and flag as getOwnerPublicKey2.
		byte[] pubKey = new byte[signKey ? 24 : 24 * 2];
		long t = System.currentTimeMillis();
		int res = jni.getFutureKey(ctx, pubKey, (byte) (signKey ? 1 : 0));
		trace("getFutureKey(ctx: " + ctx + ", shrinked: " + signKey + ") --> res: " + res);
		switch (res) {
		case 0:
			break;
		default:
			trace(", time: " + (System.currentTimeMillis() - t) + "\n");
			throw new SecureTokenException(res);
		}
		// Same per-half reversal as getOwnerPublicKey2, so both methods return keys in the same
		// layout.
		reverseRange(pubKey, 0, 24);
		if (!signKey) {
			reverseRange(pubKey, 24, 24);
		}
		trace(", pubKey: " + Utils.bytes2hex(pubKey) + ", time: " + (System.currentTimeMillis() - t) + "\n");
		return pubKey;
	}

	@Override
	public final synchronized byte[] signHash2(int ctx, byte[] hash) {
		// The hash must be exactly 32 bytes. The native call receives a clone, so the caller's
		// array is not the one passed to it.
		if (hash.length != 32) {
			throw new RuntimeException("wrong hash length");
		}
		long t = System.currentTimeMillis();
		byte sign[] = new byte[24 * 2];
		byte[] h = hash.clone();
		int res = jni.signHash(ctx, h, sign);
		trace("signHash(ctx: " + ctx + ", hash: " + Utils.bytes2hex(h) + ") --> res: " + res);
		switch (res) {
		case 0:
			break;
		default:
			trace(", time: " + (System.currentTimeMillis() - t) + "\n");
			throw new SecureTokenException(res);
		}
		// Unlike the key methods, the 48-byte signature is reversed as one block. Byte 0 swaps
		// with byte 47, and the two 24-byte halves trade places.
		reverseRange(sign, 0, 48);
		trace(", sign: " + Utils.bytes2hex(sign) + ", time: " + (System.currentTimeMillis() - t) + "\n");
		return sign;
	}

	@Override
	public final synchronized byte[] signHashWithFutureKey2(int ctx, byte[] hash) {
		// Same 32-byte check and cloning as signHash2, but signs with the future key.
		if (hash.length != 32) {
			throw new RuntimeException("wrong hash length");
		}
		long t = System.currentTimeMillis();
		byte sign[] = new byte[24 * 2];
		byte[] h = hash.clone();
		int res = jni.signHashWithFutureKey(ctx, h, sign);
		trace("signHashWithFutureKey(ctx: " + ctx + ", hash: " + Utils.bytes2hex(h) + ") --> res: " + res);
		switch (res) {
		case 0:
			break;
		default:
			trace(", time: " + (System.currentTimeMillis() - t) + "\n");
			throw new SecureTokenException(res);
		}
		// Whole-block reversal, matching signHash2.
		reverseRange(sign, 0, 48);
		trace(", sign: " + Utils.bytes2hex(sign) + ", time: " + (System.currentTimeMillis() - t) + "\n");
		return sign;
	}

	@Override
	public final synchronized void readFile2(int ctx, int fileId, byte[] dest, int destOff, int len) {
		long t = System.currentTimeMillis();
		// The file id is passed where the trace prints an offset, and data lands at
		// dest[destOff].
		byte[] fileData = new byte[len];
		// Data first lands in a temporary len-byte buffer. A negative len fails when that buffer
		// is allocated, before the native call.
		int res = jni.readFile(ctx, fileData, fileId, len);
		trace("readFile(ctx: " + ctx + ", off: " + fileId + ", len: " + len + ") --> res: " + res);
		switch (res) {
		case 0:
			break;
		default:
			trace(", time: " + (System.currentTimeMillis() - t) + "\n");
			throw new SecureTokenException(res);
		}
		// The copy happens only after success, so dest is untouched on failure. destOff + len must
		// fit within dest, or arraycopy throws.
		System.arraycopy(fileData, 0, dest, destOff, len);
		trace(", buf: " + Utils.bytes2hex(dest) + ", time: " + (System.currentTimeMillis() - t) + "\n");
	}

	@Override
	public final synchronized void writeFile2(int ctx, int fileId, byte[] src, int srcOff, int len) {
		long t = System.currentTimeMillis();
		byte[] fileData = new byte[len];
		// Data is copied from src[srcOff], and srcOff + len must not exceed src.length.
		System.arraycopy(src, srcOff, fileData, 0, len);
		// Only the copied slice of len bytes is passed, so bytes of src outside srcOff..srcOff+len
		// are not sent.
		int res = jni.writeFile(ctx, fileData, fileId, len);
		trace("writeFile(ctx: " + ctx + ", off: " + fileId + ", len: " + len + ", buf: " + Utils.bytes2hex(fileData) + ") --> res: " + res + ", time: " + (System.currentTimeMillis() - t) + "\n");
		switch (res) {
		case 0:
			break;
		default:
			throw new SecureTokenException(res);
		}
	}
	
	@Override
	public final synchronized void setCaCert(int ctx, byte[] cert) {
		long t = System.currentTimeMillis();
		// The whole array is written with its full length. TokenSession stores its 43-byte state
		// record through this call.
		int res = jni.setCACert(ctx, cert, cert.length);
		trace("setCACert(ctx: " + ctx + ", cert: " + Utils.bytes2hex(cert) + ") --> res: " + res + ", time: " + (System.currentTimeMillis() - t) + "\n");
		switch (res) {
		case 0:
			break;
		default:
			throw new SecureTokenException(res);
		}
	}
	
	/**
	 * Passing a null buffer asks only for the stored size, which comes back through the
	 * one-element array.
	 */
	private synchronized int getCaCertSize(int ctx) {
		int[] size = {0};
		long t = System.currentTimeMillis();
		int res = jni.getCACert(ctx, null, size);
		trace("getCACertSize(ctx: " + ctx + ") --> res: " + res);
		switch (res) {
		case 0:
			break;
		default:
			trace(", time: " + (System.currentTimeMillis() - t) + "\n");
			throw new SecureTokenException(res);
		}
		trace(", size: " + size[0] + ", time: " + (System.currentTimeMillis() - t) + "\n");
		return size[0];
	}

	@Override
	public final synchronized byte[] getCaCert(int ctx, int certType) {
		// 43 is both the buffer size and the only stored size this method accepts.
		byte[] cert = new byte[43]; // 43 bytes for Author-token
		
		int cacertSize = getCaCertSize(ctx);
		
		// On any other size, the method prints a warning and returns the unfilled buffer instead
		// of throwing. Java zero-initializes that buffer, so TokenSession's check for a leading
		// 0x80 then fails.
		if (cacertSize != cert.length) {
			System.out.println("WARNING: The certificate (CACert) in USB-token \"Author\" is undefined or corrupted.");
			return cert;
		}
		
		final long t = System.currentTimeMillis();
		final int[] size = {cert.length};
		final int res = jni.getCACert(ctx, cert, size);
		trace("getCACert(ctx: " + ctx + ", size: " + cert.length + ") --> res: " + res);
		switch (res) {
		case 0:
			break;
		default:
			trace(", time: " + (System.currentTimeMillis() - t) + "\n");
			throw new SecureTokenException(res);
		}
		trace(", cert: " + Utils.bytes2hex(cert) + ", time: " + (System.currentTimeMillis() - t) + "\n");
		return cert;
	}

	@Override
	public final synchronized int getPinRemAttempts(int ctx) {
		// The native call writes the count here. It is returned as is, with no range check.
		int[] attempts = new int[1];
		long t = System.currentTimeMillis();
		int res = jni.getPINRemAttempts(ctx, attempts);
		trace("getPINRemAttempts(ctx: " + ctx + ") --> res: " + res);
		switch (res) {
		case 0:
			break;
		default:
			trace(", time: " + (System.currentTimeMillis() - t) + "\n");
			throw new SecureTokenException(res);
		}
		trace(", attemptsCnt: " + attempts[0] + ", time: " + (System.currentTimeMillis() - t) + "\n");
		return attempts[0];
	}

	@Override
	public final synchronized int getPukRemAttempts(int ctx) {
		// Same pattern as getPinRemAttempts, reading the PUK counter instead.
		int[] attempts = new int[1];
		long t = System.currentTimeMillis();
		int res = jni.getPUKRemAttempts(ctx, attempts);
		trace("getPUKRemAttempts(ctx: " + ctx + ") --> res: " + res);
		switch (res) {
		case 0:
			break;
		default:
			trace(", time: " + (System.currentTimeMillis() - t) + "\n");
			throw new SecureTokenException(res);
		}
		trace(", attemptsCnt: " + attempts[0] + ", time: " + (System.currentTimeMillis() - t) + "\n");
		return attempts[0];
	}

	@Override
	public final int getDllVersion2() {
		// Unlike the other methods, this one has no result-code check and is not synchronized. Any
		// value is returned as the version.
		int version = jni.getDllVersion();
		trace("getDllVersion() --> res: " + version + "\n");
		return version;
	}

	/** Receives diagnostic messages; they are built but not written anywhere. */
	private static void trace(String message) {
	}

}
