/*
 * Talks through javax.smartcardio to the first connected reader whose name contains "aktiv rutoken
 * ecp", sending raw APDUs on the basic channel. Every non-private method finds that terminal,
 * connects, runs a fixed command sequence and disconnects with a card reset in a finally block, so
 * no selected file or verified PIN carries over between calls. Key material moves between the
 * token and a KeyBytesHolder: writeKeyContainer stores four parts taken from the holder's native
 * handle, plus its key, in five new card files, and readKeyContainer reads the same five files
 * back into a fresh holder. Steps that must succeed go through checkStatus, which turns any status
 * word other than 0x9000 into an exception.
 */
package com.melrinia.ui;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import com.melrinia.security.gost.NativeSmartCardLib;
import com.melrinia.util.CodecUtils;

class RutokenCommands {

	/**
	 * Protocol requested on every connect call in this class.
	 */
	private static final String PROTOCOL = "T=1";

	/**
	 * Возвращает серийный номер токена.
	 * 
	 * @return серийный номер или null при ошибке обмена
	 */
	static String readSerialNumber() throws Exception {
		Card card = findRutokenTerminal().connect(PROTOCOL);
		CardChannel channel = card.getBasicChannel();

		try {
			//обменяться сообщениями с токеном
			ResponseAPDU resp = channel.transmit(new CommandAPDU(0x00, 0xCA, 0x01, 0x81, 8));
			checkStatus(resp);

			//поле с серийным номером начинается с байта со смещением 4
			byte[] respPayload = resp.getData();
			// Copies response bytes 4 to 7; a shorter response makes arraycopy throw, and the
			// catch below turns that into null.
			byte[] snBuf = new byte[4];
			System.arraycopy(respPayload, 4, snBuf, 0, 4);

			// The four bytes are read as an unsigned big-endian number and printed in decimal,
			// e.g. 00 12 D6 87 gives hex "0012d687", then 1234567.
			String serialNumberStr = Long.valueOf(CodecUtils.bytesToHex(snBuf), 16).toString();
			// Adds at most one leading zero, so 1234567 becomes "01234567". Four bytes give at
			// most 4294967295, which has ten digits.
			if (serialNumberStr.length() < 10) {
				serialNumberStr = "0" + serialNumberStr;
			}

			return serialNumberStr;
		} catch (Exception ignored) {
			// Any failure after connecting, including a non-9000 status, yields null. Failures
			// finding or connecting to the terminal happen before the try and still propagate.
			return null;
		} finally {
			card.disconnect(true);
		}
	}

	/**
	 * Проверяет пин-код. Кидает эксепшн если пин-код не прошел 
	 * проверку.
	 * 
	 * @param pin пин в виде массива char
	 * @throws Exception ошибка проверки пина
	 */
	static void verifyPin(char[] pin) throws Exception {
		Card card = findRutokenTerminal().connect(PROTOCOL);
		CardChannel channel = card.getBasicChannel();

		try {
			// Sent before VERIFY with its status unchecked; resetSession sends this same command
			// on its own.
			channel.transmit(new CommandAPDU(0x80, 0x40, 0x00, 0x00));

			ResponseAPDU resp = channel.transmit(
					new CommandAPDU(0x00, 0x20, 0, 2, toCp1251Bytes(pin)));
			
			// On 0x6300 the VERIFY is resent with no data, and that second status replaces the
			// first for the checks below.
			if (resp.getSW() == 0x6300) {
				resp = channel.transmit(new CommandAPDU(0x00, 0x20, 0, 2));
			}
			
			// A status with all bits of 0x63C0 set is reported as a wrong PIN, with the low nibble
			// as the count, e.g. 0x63C2 gives "tries remaining 2". Other non-9000 words fall
			// through to checkStatus.
			if ((resp.getSW() & 0x63C0) == 0x63C0) {
				throw new RuntimeException(
						"Invalid PIN (tries remaining " + (resp.getSW() & 0x0F) + ")");
			}
			
			checkStatus(resp);
		} finally {
			card.disconnect(true);
		}
	}
	
	static void resetSession() throws Exception {
		Card card = findRutokenTerminal().connect(PROTOCOL);
		CardChannel channel = card.getBasicChannel();

		try {
			channel.transmit(new CommandAPDU(0x80, 0x40, 0x00, 0x00));
		} finally {
			card.disconnect(true);
		}
	}
	
	/**
	 * Записывает ГОСТ ключи на рутокен.
	 * 
	 * @param holder бинарное представление ГОСТ ключей
	 */
	static void writeKeyContainer(KeyBytesHolder holder) throws Exception {
		Card card = findRutokenTerminal().connect(PROTOCOL);
		CardChannel channel = card.getBasicChannel();

		// Nothing created before a failing step is deleted, so a retry on the same token stops at
		// one of the "already exists" checks.
		try {
			// The whole write aborts unless this first select returns 0x9000.
			checkStatus(channel.transmit(parseApdu("00 a4 08 04 02 10 00 00")));
			
			ResponseAPDU resp = channel.transmit(parseApdu("00 a4 08 04 04 10 00 f0 01 00"));
			// 0x6A82, "file not found", is the only accepted answer, so an existing container
			// aborts the write before anything is created.
			if (resp.getSW() != 0x6A82) {
				throw new RuntimeException("container already exists");
			}
			
			checkStatus(channel.transmit(parseApdu("00 e0 00 00 1f 62 1d 80 02 " +
					"00 00 82 02 38 00 83 02 f0 01 86 0f 43 02 02 00 00 00 00 02 00 00 00 00 00 00 " +
					"00")));
			
			// The container is selected again before each component. The same pattern of select,
			// check for 0x6A82, create and write repeats for components #1 to #5.
			checkStatus(channel.transmit(parseApdu("00 a4 08 04 04 10 00 f0 01 00")));
			resp = channel.transmit(parseApdu("00 a4 08 04 04 10 00 a0 01 00"));
			if (resp.getSW() != 0x6A82) {
				throw new RuntimeException("container component #1 already exists");
			}
			checkStatus(channel.transmit(parseApdu("00 e0 00 00 1f 62 1d 80 02 " +
					"00 e6 82 02 01 00 83 02 a0 01 86 0f 43 02 02 00 00 00 00 02 00 00 00 00 00 00 " +
					"00")));
			// Writes the bytes the native library returns for the holder's handle as the new
			// file's content, from offset 0.
			checkStatus(channel.transmit(new CommandAPDU(0x00, 0xd6, 0x00, 0x00, 
					NativeSmartCardLib.PSE_CTX_get_mkey(holder.getHandle()))));
			
			checkStatus(channel.transmit(parseApdu("00 a4 08 04 04 10 00 f0 01 00")));
			resp = channel.transmit(parseApdu("00 a4 08 04 04 10 00 b0 01 00"));
			if (resp.getSW() != 0x6A82) {
				throw new RuntimeException("container component #2 already exists");
			}
			checkStatus(channel.transmit(parseApdu("00 e0 00 00 1f 62 1d 80 02 " +
					"00 20 82 02 01 00 83 02 b0 01 86 0f 42 00 02 00 00 00 00 02 00 00 00 00 00 00 " +
					"00")));
			checkStatus(channel.transmit(new CommandAPDU(0x00, 0xd6, 0x00, 0x00, 
					NativeSmartCardLib.PSE_CTX_get_masks(holder.getHandle()))));
		
			checkStatus(channel.transmit(parseApdu("00 a4 08 04 04 10 00 f0 01 00")));
			resp = channel.transmit(parseApdu("00 a4 08 04 04 10 00 c0 01 00"));
			if (resp.getSW() != 0x6A82) {
				throw new RuntimeException("container component #3 already exists");
			}
			checkStatus(channel.transmit(parseApdu("00 e0 00 00 1f 62 1d 80 02 " +
					"00 24 82 02 01 00 83 02 c0 01 86 0f 42 00 02 00 00 00 00 02 00 00 00 00 00 00 " +
					"00")));
			checkStatus(channel.transmit(new CommandAPDU(0x00, 0xd6, 0x00, 0x00, 
					NativeSmartCardLib.PSE_CTX_get_kek(holder.getHandle()))));
		
			checkStatus(channel.transmit(parseApdu("00 a4 08 04 04 10 00 f0 01 00")));
			resp = channel.transmit(parseApdu("00 a4 08 04 04 10 00 d0 01 00"));
			if (resp.getSW() != 0x6A82) {
				throw new RuntimeException("container component #4 already exists");
			}
			checkStatus(channel.transmit(parseApdu("00 e0 00 00 1f 62 1d 80 02 " +
					"00 24 82 02 01 00 83 02 d0 01 86 0f 42 00 02 00 00 00 00 02 00 00 00 00 00 00 " +
					"00")));
			checkStatus(channel.transmit(new CommandAPDU(0x00, 0xd6, 0x00, 0x00, 
					NativeSmartCardLib.PSE_CTX_get_rand(holder.getHandle()))));
		
			checkStatus(channel.transmit(parseApdu("00 a4 08 04 04 10 00 f0 01 00")));
			resp = channel.transmit(parseApdu("00 a4 08 04 04 10 00 e0 01 00"));
			if (resp.getSW() != 0x6A82) {
				throw new RuntimeException("container component #5 already exists");
			}
			checkStatus(channel.transmit(parseApdu("00 e0 00 00 1f 62 1d 80 02 " +
					"00 10 82 02 01 00 83 02 e0 01 86 0f 42 00 02 00 00 00 00 02 00 00 00 00 00 00 " +
					"00")));
			// The fifth file gets holder.getKey() directly rather than a native-library value.
			checkStatus(channel.transmit(new CommandAPDU(0x00, 0xd6, 0x00, 0x00, 
					holder.getKey())));
		} finally {
			card.disconnect(true);
		}
	}
	
	/**
	 * Читает набор ключей с рутокена.
	 * 
	 * @return набор ключей
	 */
	static KeyBytesHolder readKeyContainer() throws Exception {
		// Created before connecting; its native handle receives each part as it is read.
		KeyBytesHolder holder = new KeyBytesHolder();
		
		Card card = findRutokenTerminal().connect(PROTOCOL);
		CardChannel channel = card.getBasicChannel();

		try {
			checkStatus(channel.transmit(parseApdu("00 a4 08 04 02 10 00 00")));
			checkStatus(channel.transmit(parseApdu("00 a4 08 04 04 10 00 f0 01 00")));
			checkStatus(channel.transmit(parseApdu("00 a4 02 04 02 a0 01 00")));
			
			// Each file is read with a fixed expected length: 0xe6, 0x20, 0x24, 0x24 and 0x10,
			// i.e. 230, 32, 36, 36 and 16 bytes, in the same order writeKeyContainer creates them.
			ResponseAPDU resp = channel.transmit(parseApdu("00 b0 00 00 e6"));
			checkStatus(resp);
			NativeSmartCardLib.PSE_CTX_set_mkey(holder.getHandle(), resp.getData());
			
			checkStatus(channel.transmit(parseApdu("00 a4 02 04 02 b0 01 00")));
			resp = channel.transmit(parseApdu("00 b0 00 00 20"));
			checkStatus(resp);
			NativeSmartCardLib.PSE_CTX_set_masks(holder.getHandle(), resp.getData());
			
			checkStatus(channel.transmit(parseApdu("00 a4 02 04 02 c0 01 00")));
			resp = channel.transmit(parseApdu("00 b0 00 00 24"));
			checkStatus(resp);
			NativeSmartCardLib.PSE_CTX_set_kek(holder.getHandle(), resp.getData());
			
			checkStatus(channel.transmit(parseApdu("00 a4 02 04 02 d0 01 00")));
			resp = channel.transmit(parseApdu("00 b0 00 00 24"));
			checkStatus(resp);
			NativeSmartCardLib.PSE_CTX_set_rand(holder.getHandle(), resp.getData());
			
			checkStatus(channel.transmit(parseApdu("00 a4 02 04 02 e0 01 00")));
			resp = channel.transmit(parseApdu("00 b0 00 00 10"));
			checkStatus(resp);
			holder.setKey(resp.getData());
			
			// Runs only after all four native parts have been set and the key stored on the
			// holder.
			NativeSmartCardLib.PSE_CTX_read(holder.getHandle());
			
			// The rand file is selected again, overwritten with 36 zero bytes, then rewritten with
			// whatever PSE_CTX_get_rand returns after PSE_CTX_read.
			checkStatus(channel.transmit(parseApdu("00 a4 02 04 02 d0 01 00")));
			checkStatus(channel.transmit(new CommandAPDU(0x00, 0xd6, 0x00, 0x00, 
					new byte[36])));
			checkStatus(channel.transmit(new CommandAPDU(0x00, 0xd6, 0x00, 0x00, 
					NativeSmartCardLib.PSE_CTX_get_rand(holder.getHandle()))));
		} finally {
			card.disconnect(true);
		}
		
		// Reached only after every read succeeded and the card was disconnected; any failed step
		// throws instead.
		return holder;
	}

	//находит подключенный к системе рутокен
	private static CardTerminal findRutokenTerminal() {
		TerminalFactory terminalFactory = TerminalFactory.getDefault();
		CardTerminal targetTerminal = null;

		try {
			//обходим подключенные считыватели по их именам
			List<CardTerminal> terminals = terminalFactory.terminals().list();
			// Only the reader name is lowercased, so a name in any letter case matches, e.g.
			// "Aktiv Rutoken ECP 0". The first match wins.
			for (int i = 0; i < terminals.size(); i++) {
				//рутокен или нет?
				if (terminals.get(i).getName().toLowerCase().indexOf("aktiv rutoken ecp") != -1) {
					//берем первый найденный
					targetTerminal = terminals.get(i);
					break;
				}
			}
		} catch (Exception e) {
			// A failure listing readers and finding no match both end as RuntimeException "<no
			// tokens>"; only the first keeps a cause.
			throw new RuntimeException("<no tokens>", e);
		}

		if (targetTerminal == null) {
			throw new RuntimeException("<no tokens>");
		}

		return targetTerminal;
	}

	//отдает пин в кодировке 1251
	private static byte[] toCp1251Bytes(char[] password) {
		byte[] passwordBinf1251 = null;

		try {
			// Returns null only if the runtime lacks the windows-1251 charset.
			passwordBinf1251 = new String(password).getBytes("windows-1251");
		} catch (UnsupportedEncodingException ignored) {
		}

		return passwordBinf1251;
	}

	private static CommandAPDU parseApdu(String hex) {
		// Spaces and "0x" markers are stripped before decoding, e.g. "00 b0 00 00 e6" becomes
		// "00b00000e6", five bytes.
		return new CommandAPDU(CodecUtils.fromHexString(hex.replace(" ", "").replace("0x", "")));
	}
	
	private static void checkStatus(ResponseAPDU resp) throws Exception {
		// The message shows the status in lowercase hex, e.g. 0x6A82 gives "Error: 6a82".
		if (resp.getSW() != 0x9000) {
			throw new RuntimeException("Error: " + Integer.toHexString(resp.getSW()));
		}
	}
}
