package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.GepardManager;
import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.SBox;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.token.DeviceAPI;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.DeviceStorageHelper;
import com.melrinia.security.token.KeypairInfo;
import com.melrinia.security.token.SessionContext;
import com.melrinia.security.token.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.smartcardio.Card;

/**
 * Stand-in for the applet side of the Integra card library (no such library here), working on the
 * stand-in card (stubs com.melrinia.stubs.pcsc.IntegraCard) through IntegraDeviceContext2. As the
 * driver's TokenApplication does, PINs go to the card as their 32-byte digest; the card keeps the
 * tries (10). Personalising erases the card and sets the PIN (the card's PUK is random, kept by no
 * one: the integra card has none). The card's data area holds its name (bytes 0-39) and at byte 40
 * 0 while a key is stored (0xFF none); its key table a 53-byte record per key slot 1-54 (the ids
 * TokenApplication gives key files; stored flag 1, name 40 bytes, code 4, external id 8). Keys are the card's DSTU 4145 pairs on its
 * 257-bit curve; a certificate list is the slot's certificate file, each certificate after its
 * 4-byte length. The card's ATR announces no secure copy, so the scp calls are refused.
 */
public final class IntegraDeviceApi2 {
	private static final int RECORD = 53;
	private static final int MAX_KEY_ID = 54;
	private static final int PIN_TRIES = 10;
	private static final Charset CP1251 = Charset.forName("windows-1251");
	private static final IntegraDeviceApi2 instance = new IntegraDeviceApi2();

	private final SecureRandom random = new SecureRandom();

	private IntegraDeviceApi2() {
	}

	public static IntegraDeviceApi2 getInstance() {
		return instance;
	}

	/** The driver takes these three as the card's key count, PIN tries and PUK tries. */
	public int getMaxKeyId() {
		return MAX_KEY_ID;
	}

	public int getPinAttempts() {
		return PIN_TRIES;
	}

	public int getPukAttempts() {
		return 0;
	}

	public IntegraDeviceContext2 createDeviceContext(Card card) {
		return new IntegraDeviceContext2(card);
	}

	public boolean isContextOf(Card card, IntegraDeviceContext2 context) {
		return context.getChannel().getCard() == card;
	}

	public void releaseContext(IntegraDeviceContext2 context) {
		context.release();
	}

	public String getTerminalName(Card card) {
		for (Iterator i = DeviceStorageHelper.getTerminalNames(-1).iterator(); i.hasNext();) {
			String name = (String) i.next();
			if (DeviceStorageHelper.getCard(name) == card) {
				return name;
			}
		}
		return null;
	}

	/** 0 not personalised, 1 ready, 2 PIN blocked. */
	public int getState2(IntegraDeviceContext2 card) {
		return card.send(0x01, 0, null, 1)[0] & 0xFF;
	}

	public String getFirmwareVersion2(IntegraDeviceContext2 card) {
		byte[] v = card.send(0x03, 0, null, 2);
		return (v[0] & 0xFF) + "." + (v[1] & 0xFF);
	}

	public void formatCard(IntegraDeviceContext2 card) {
		card.send(0x10, 0, null, 0);
	}

	public void initCard(IntegraDeviceContext2 card, String name, byte[] pin) {
		byte[] code = DirectoryEntry.digest(pin);
		byte[] puk = new byte[code.length];
		random.nextBytes(puk);
		card.send(0x10, 0, null, 0);
		card.send(0x20, 0, DirectoryEntry.concat(code, puk), 0);
		card.send(0x21, 0, code, 8);
		if (name != null) {
			writeName(card, name);
		}
		card.send(0x23, 0, null, 0);
	}

	public String getCardName(IntegraDeviceContext2 card) {
		if (getState2(card) == 0) {
			return null;
		}
		byte[] name = card.send(0x30, 0, null, 40);
		byte[] blank = new byte[40];
		Arrays.fill(blank, (byte) 0xFF);
		return Arrays.equals(name, blank) ? null : new String(name, CP1251).trim();
	}

	public void renameCard(SessionContext sc, String name) {
		writeName(card(sc), name);
	}

	public void changePin2(IntegraDeviceContext2 card, byte[] oldPin, byte[] newPin) {
		card.send(0x24, 0, DirectoryEntry.concat(DirectoryEntry.digest(oldPin), DirectoryEntry.digest(newPin)), 0);
	}

	public void openSession2(IntegraDeviceContext2 card, byte[] pin) {
		card.send(0x21, 0, DirectoryEntry.digest(pin), 8);
	}

	public void closeSession2(SessionContext sc) {
		card(sc).send(0x23, 0, null, 0);
	}

	public void checkAnyKeyStored2(IntegraDeviceContext2 card) {
		int state = getState2(card);
		if (state == 2) {
			throw new DeviceException(208);
		}
		if (state == 0 || card.send(0x30, 40, null, 1)[0] == (byte) 0xFF) {
			throw new DeviceException(211);
		}
	}

	public Vector listKeypairs(IntegraDeviceContext2 card) {
		byte[] table = readTable(card);
		Vector keys = new Vector();
		for (int slot = 1; slot <= MAX_KEY_ID; slot++) {
			int at = (slot - 1) * RECORD;
			if (table[at] == 1) {
				String name = new String(table, at + 1, 40, CP1251).trim();
				int code = Utils.getIntValue(Arrays.copyOfRange(table, at + 41, at + 45));
				keys.add(new KeypairInfo(slot, name, code, DeviceAPI.PARAMS_ID_ANY, Utils.byte2long(table, at + 45)));
			}
		}
		return keys;
	}

	public int generateDefaultKeypair(SessionContext sc) {
		return card(sc).send(0x40, 0, null, 1)[0] & 0xFF;
	}

	/** The card makes keys on its own curve only. */
	public int generateKeypair2(SessionContext sc, byte[] params) {
		if (!Arrays.equals(params, getKeypairParams2(sc, 0))) {
			throw new IntegraException2(0x6A80);
		}
		return generateDefaultKeypair(sc);
	}

	/** The card's curve (DSTU 4145, 257 bits) with its S-box, as the algorithm identifier of a key. */
	public byte[] getKeypairParams2(SessionContext sc, int id) {
		return GepardManager.getDSTU4145AlgorithmIdentifier(OidUA.PKI_DSTU4145_PB_LE, DSTU4145ECParams.DEFAULT_7, SBox.sBox1)
				.encode();
	}

	public void storePrivateKey2(SessionContext sc, int id, int code, long crefnum, String name) {
		byte[] record = new byte[RECORD];
		record[0] = 1;
		System.arraycopy(nameField(name), 0, record, 1, 40);
		System.arraycopy(Utils.getBytesFromInt(code), 0, record, 41, 4);
		Utils.long2byte(crefnum, record, 45);
		IntegraDeviceContext2 card = card(sc);
		card.send(0x33, (id - 1) * RECORD, record, 0);
		card.send(0x31, 40, new byte[] {0}, 0);
	}

	public void renamePrivateKey2(SessionContext sc, int id, String name) {
		card(sc).send(0x33, (id - 1) * RECORD + 1, nameField(name), 0);
	}

	public void removePrivateKey2(SessionContext sc, int id) {
		IntegraDeviceContext2 card = card(sc);
		card.send(0x41, id << 8, null, 0);
		card.send(0x33, (id - 1) * RECORD, new byte[RECORD], 0);
		if (listKeypairs(card).isEmpty()) {
			card.send(0x31, 40, new byte[] {(byte) 0xFF}, 0);
		}
	}

	/** The public point, compressed. */
	public byte[] getPublicKey2(SessionContext sc, int id) {
		return card(sc).send(0x42, id << 8, null, 256);
	}

	/** The hash is taken in the little-endian order the program hands to tokens. */
	public byte[] signHash2(SessionContext sc, int id, byte[] hash) {
		return card(sc).send(0x43, id << 8, hash, 256);
	}

	public void setCertList2(SessionContext sc, int id, byte[][] certs) {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (int i = 0; i < certs.length; i++) {
			file.write(Utils.getBytesFromInt(certs[i].length), 0, 4);
			file.write(certs[i], 0, certs[i].length);
		}
		card(sc).send(0x51, id << 8, file.toByteArray(), 0);
	}

	public byte[][] getCertList(SessionContext sc, int id) {
		byte[] file = card(sc).send(0x50, id << 8, null, 65536);
		Vector certs = new Vector();
		for (int at = 0; at < file.length;) {
			int length = Utils.getIntValue(Arrays.copyOfRange(file, at, at + 4));
			certs.add(Arrays.copyOfRange(file, at + 4, at + 4 + length));
			at += 4 + length;
		}
		return (byte[][]) certs.toArray(new byte[certs.size()][]);
	}

	/** The key's own certificate: the first of its list. */
	public byte[] getCertificate(SessionContext sc, int id) {
		byte[][] certs = getCertList(sc, id);
		return certs.length == 0 ? null : certs[0];
	}

	public byte[] scpPrepare(SessionContext sc, byte[] params, byte[] publicKey) {
		throw noSecureCopy();
	}

	public byte[][] scpInit(SessionContext sc, byte[] request) {
		throw noSecureCopy();
	}

	public void scpConnect(SessionContext sc, byte[][] keys) {
		throw noSecureCopy();
	}

	public byte[] scpCopy(SessionContext sc, int id) {
		throw noSecureCopy();
	}

	public int scpPaste(SessionContext sc, byte[] data, byte[] params) {
		throw noSecureCopy();
	}

	public void scpDisconnect(SessionContext sc) {
		throw noSecureCopy();
	}

	/** As the card answers a command it lacks: instruction not supported. */
	private static IntegraException2 noSecureCopy() {
		return new IntegraException2(0x6D00);
	}

	private static IntegraDeviceContext2 card(SessionContext sc) {
		return ((IntegraDeviceContext) sc.getDeviceContext()).card;
	}

	private static void writeName(IntegraDeviceContext2 card, String name) {
		card.send(0x31, 0, nameField(name), 0);
	}

	/** A name in cp1251, cut or padded with zeros to 40 bytes. */
	private static byte[] nameField(String name) {
		return Arrays.copyOf(Utils.getBytesFromString(name), 40);
	}

	/** The key records, read in pieces of up to 256 bytes. */
	private static byte[] readTable(IntegraDeviceContext2 card) {
		byte[] table = new byte[MAX_KEY_ID * RECORD];
		for (int at = 0; at < table.length; at += 256) {
			int n = Math.min(256, table.length - at);
			System.arraycopy(card.send(0x32, at, null, n), 0, table, at, n);
		}
		return table;
	}
}
