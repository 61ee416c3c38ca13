package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.SessionContext;

import java.util.Vector;

import javax.smartcardio.Card;

/**
 * Stand-in for the storage side of the Integra card library (no such library here): the card's
 * older key area, which the driver reaches over a logical channel. The stand-in card (stubs
 * com.melrinia.stubs.pcsc.IntegraCard) holds the applet only, and the PC/SC host stand-in opens no
 * logical channel, so a storage context is the card's basic channel with no storage area behind
 * it: state 0 (none), no name, no keys, nothing to format, re-encrypt or close, and no limits of
 * its own (the driver takes the smaller of these and the card's). Storage key ids lie above the
 * card's slots; as the area holds none, an operation on one is refused (6A82, not found).
 */
public final class IntegraCardDevice {
	private static final int FIRST_ID = 0x100;
	private static final IntegraCardDevice instance = new IntegraCardDevice();

	private IntegraCardDevice() {
	}

	public static IntegraCardDevice getInstance() {
		return instance;
	}

	public IntegraChannelContext getChannel(Card card) {
		return new IntegraChannelContext(card.getBasicChannel(), card.getATR().toString(), null, null);
	}

	public void releaseChannel(IntegraChannelContext handle) {
		handle.closeLogicalChannel();
	}

	/** The driver takes this as the storage area's state: 0, none. */
	public int getState(IntegraChannelContext handle) {
		return 0;
	}

	/** The driver takes these three as the area's key count, PIN tries and PUK tries. */
	public int getMaxKeypairsCount() {
		return Integer.MAX_VALUE;
	}

	public int getPinAttempts() {
		return Integer.MAX_VALUE;
	}

	public int getPukAttempts() {
		return Integer.MAX_VALUE;
	}

	public void resetChannel(IntegraChannelContext handle) {
	}

	public String getDeviceName(IntegraChannelContext handle) {
		return null;
	}

	public void writeCertificates(IntegraChannelContext handle, byte[] oldPin, byte[] newPin) {
	}

	public void closeSession(SessionContext sc) {
	}

	public void checkDevice(IntegraChannelContext handle) {
		throw new DeviceException(211);
	}

	public Vector listKeyPairs(IntegraChannelContext handle) {
		return new Vector();
	}

	public boolean isValidKeyId(int id) {
		return id >= FIRST_ID;
	}

	public void writeKeyData(IntegraChannelContext handle, byte[] password) {
		throw notFound();
	}

	public void setDeviceName(SessionContext sc, String name) {
		throw notFound();
	}

	public byte[] getDefaultAid() {
		throw notFound();
	}

	public void writeKeyPair(SessionContext sc, int id, int code, long crefnum, String name) {
		throw notFound();
	}

	public void renameKeyPair(SessionContext sc, int id, String name) {
		throw notFound();
	}

	public void deleteKeyPair(SessionContext sc, int id) {
		throw notFound();
	}

	public byte[] readPublicKey(SessionContext sc, int id) {
		throw notFound();
	}

	public byte[] signData(SessionContext sc, int id, byte[] hash) {
		throw notFound();
	}

	private static IntegraException2 notFound() {
		return new IntegraException2(0x6A82);
	}
}
