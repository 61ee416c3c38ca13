/*
 * Keeps one session per token name, caching it in a static map keyed by the name the device
 * context reports. Loading the class selects AuthorTokenDevice if it can be built and its version
 * read, and AuthorJniDevice otherwise. A new session opens the device session and loads a 43-byte
 * state record kept as the CA certificate. The record holds the marker 0x80, an authenticated flag
 * and a zero-terminated cp1251 name. The constructor closes the session only if its own open
 * succeeded, and setName and logout write the edited record back.
 */
package com.melrinia.security.token.author.securetoken318;

import com.melrinia.security.token.DeviceContext;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

final class TokenSession {

	private static Hashtable sessions = new Hashtable();  
	
	/** Instance of TokenDevice implementation */
	private static TokenDevice device;

	static {
		// Probe the default device; fall back to the JNI device when it is unavailable
		try {
			device = new AuthorTokenDevice();
			device.getDllVersion2();
		} catch (Throwable t) {
			device = new AuthorJniDevice();
		}
	}
	
	private final DeviceContext context;

	private String name;
	private boolean authenticated = false;
	
	private byte[] state;

	/**
	 * Returns or creates the session for the token of the given context.
	 * 
	 * @param context user's context
	 * @return active session
	 */
	public static synchronized TokenSession getSession(DeviceContext context) {
		// A context of any other type throws ClassCastException here. A null token name throws
		// DeviceException(210) before the map is consulted.
		TokenDeviceContext tokenContext = (TokenDeviceContext) context;
	    String tokenSerial = tokenContext.getTokenName();
	    
	    if (tokenSerial == null) {
	      throw new DeviceException(210);
	    }
	    TokenSession session = (TokenSession) sessions.get(tokenSerial);
	    if (null != session) {
	      return session;
	    }
	    session = new TokenSession(context);
	    sessions.put(tokenSerial, session);
	    return session;
	}

	public static void clearSessions() {
		sessions = new Hashtable();
	}

	private TokenSession(DeviceContext context) {
		this.context = context;
		
		boolean isOpened = false;
		TokenDeviceContext tdc = (TokenDeviceContext) context;
		try {
			device.openSession2(tdc.getHandle().intValue(), tdc.getDeviceId());
		} catch (SecureTokenException ste) {
			// A failed open is treated as a session already open, so the constructor leaves it
			// open at the end instead of closing it.
			isOpened = true;
		}
		try {
			loadState();
		} catch (SecureTokenException ste) {
			// Codes 112 and 115 start a fresh record with marker 0x80, flag 0 and an empty name,
			// and loadState itself throws 115 when the marker is wrong. Other codes propagate.
			if (ste.getDeviceCode() == 112 || ste.getDeviceCode() == 115) {
				authenticated = false;
				state = new byte[43];
				state[0] = (byte) 0x80;
				state[1] = (byte) (authenticated ? 1 : 0);
			} else {
				throw ste;
			}
		}
		if (!isOpened) {
			try {
				device.closeSession2(tdc.getHandle().intValue());
			} catch (SecureTokenException ste) {
			}
		}
	}

	private synchronized void loadState() {
		TokenDeviceContext ctx = (TokenDeviceContext) context;
		device.getPinRemAttempts(((TokenDeviceContext) context).getHandle().intValue());
		device.getPukRemAttempts(((TokenDeviceContext) context).getHandle().intValue());
		state = device.getCaCert(ctx.getHandle().intValue(), 43);
		if (state[0] != (byte) 0x80) {
			throw new SecureTokenException(115);
		}
		authenticated = (state[1] == 1);
		int i = 0;
		// Scans at most 41 bytes from index 2 for a zero, so a name without a terminator is read
		// as 41 bytes. For example, 'A', 'B', 0 stops with i = 2.
		for (; i < 41; i++) {
			if (state[2 + i] == 0) break;
		}
		try {
			name = new String(state, 2, i, "cp1251");
		} catch (UnsupportedEncodingException e) {
			name = "";
		}
	}
	
	private void saveState() {
		TokenDeviceContext ctx = (TokenDeviceContext) context;
		device.setCaCert(ctx.getHandle().intValue(), state);
	}

	protected final String getName() {
		return (name == null || name.length() == 0 ? null : name);
	}
	
	protected final synchronized void setName(String name) {
		// A 40-byte name fills indexes 2 to 41, and its terminator goes at 42, the last slot of
		// the 43-byte record.
		if (name.length() > 40) {
			throw new IllegalArgumentException("name must be <= 40 byte length");
		}
		byte[] nameBytes = Utils.getBytesFromString(name);
    	System.arraycopy(nameBytes, 0, state, 2, nameBytes.length);
    	state[2 + nameBytes.length] = 0;
    	this.name = name;
    	saveState();
	}
	
	protected final synchronized void logout() {
		if (authenticated) {
			// Clears the flag in the record and writes it back. When the session is not
			// authenticated, nothing is written.
			state[1] = 0;
			authenticated = false;
			saveState();
		}
	}

	protected final boolean isAuthenticated() {
		return authenticated;
	}
	
}
