/*
 * Base class for one reader's card session. verifyCard connects, reads the serial through the
 * adapter chosen for this reader and caches it, along with the identity, on the first call. Later
 * calls compare the cached serial with a fresh read to detect a different card. All commands go
 * through transmit, which handles the 0x61 and 0x6C status bytes, accepts or rejects the status
 * word, and reconnects once after a transport failure. Subclasses provide the actual connection,
 * APDU exchange and presence check.
 */
package com.melrinia.security.scard;

import java.util.Arrays;

abstract class CardSession
{

	/**
	 * Read once, when the class loads. Only the value "true", in any letter case, turns on
	 * printing of each command and response to standard output.
	 */
	private static final boolean traceCommands = System.getProperty("show.commands",
			"false").equalsIgnoreCase("true");

	/**
	 * Both fields stay null until the first successful verifyCard. After that, serialBytes is the
	 * reference used to detect a card swap.
	 */
	private byte[] serialBytes;
	private byte[] identityBytes;

	protected boolean inTransaction;

	protected CardSession() {
	}


	//returns the serial bytes read when the card was verified
	public final byte[] getSerial() {
		// Before verifyCard has run, this returns null while a card is present.
		if (isPresent()) {
			return serialBytes;
		}
		throw new SmartCardException("0001", new Object[]{formatSerial(serialBytes)});
	}

	//returns the identity bytes read when the card was verified
	public final byte[] getIdentity() {
		if (isPresent()) {
			return identityBytes;
		}
		throw new SmartCardException("0001", new Object[]{formatSerial(serialBytes)});
	}

	protected abstract boolean isPresent();

	protected final String formatSerial(byte[] rawSerial) {
		// A new adapter is created on each call. Choosing it may query the ATR through getAtr.
		final CardAdapter adapter = CardAdapter.createAdapter(this);
		return adapter.formatSerial(rawSerial);
	}

	/**
	 * Call before using getSerial or getIdentity. A card whose serial differs from the cached one
	 * raises "0001", formatted with the old serial.
	 */
	final void verifyCard() {
		connect();
		try {
			if (serialBytes == null) {
				serialBytes = readSerialWithRetry();
				identityBytes = CardAdapter.createAdapter(this).readIdentity();
			} else {
				final byte[] newSerial = readSerialWithRetry();
				if (!Arrays.equals(serialBytes, newSerial)) {
					throw new SmartCardException("0001", new Object[]{formatSerial(serialBytes)});
				}
			}
		} catch (SmartCardException e) {
			disconnect();
			throw e;
		}
	}

	protected abstract void connect();

	final void release() {
		disconnect();
	}

	protected abstract void disconnect();

	/**
	 * A serial whose first three bytes equal this marker is treated as not ready and is read
	 * again.
	 */
	private static final byte[] busyMarker = {-96, 0, 0};

	/**
	 * Assumes the serial has at least three bytes. Because attempts is counted before the check,
	 * at most 10 reads happen: after the tenth marked read, that value is returned as is.
	 */
	private byte[] readSerialWithRetry() {
		int attempts = 0;
		byte[] rawSerial;
		while (true) {
			rawSerial = CardAdapter.createAdapter(this).readSerial();
			if (rawSerial[0] == busyMarker[0] &&
					rawSerial[1] == busyMarker[1] &&
					rawSerial[2] == busyMarker[2]) {
				if (++attempts < 10) continue;
			}
			break;
		}
		return rawSerial;
	}

	final ApduResponse transmit(CommandApdu command) {
		return transmitWithRetry(command, -1, false);
	}

	final ApduResponse transmit(CommandApdu command, int expectedSw) {
		return transmitWithRetry(command, expectedSw, false);
	}

	/**
	 * A SmartCardException is passed on unchanged. Any other failure while the card is still
	 * present disconnects, then loops once more, but only if a serial is already cached. A second
	 * failure throws "0000", and a missing card throws "0001".
	 */
	private ApduResponse transmitWithRetry(CommandApdu command, int expectedSw,
			boolean retried) {
		while (true) {
			try {
				final ApduResponse response = transmitChecked(command, expectedSw);

				// SW1 0x61: more response bytes are available, fetch them
				// with GET RESPONSE
				if (response.getSw1() == 0x61) {
					final int lastCount = response.getSw2();
					// GET RESPONSE (INS 192) with Le taken from SW2. For example, status 61 10
					// fetches 16 bytes. Only this one follow-up command is sent.
					return transmitChecked(new CommandApdu(0, 192, 0, 0, lastCount),
							expectedSw);
				}
				// SW1 0x6C: resend with the length the card asked for
				else if (response.getSw1() == 0x6C) {

					// The same command is rebuilt with SW2 as the expected response length, then
					// sent once.
					command = new CommandApdu(command.getCla(), command.getIns(),
							command.getP1(), command.getP2(), command.getData(),
							command.getOffset(), command.getLength(), response.getSw2());
					return transmitChecked(command, expectedSw);
				}
				return response;
			} catch (SmartCardException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				if (isPresent()) {

					disconnect();

					if (!retried && serialBytes != null) {
						retried = true;
					} else {
						throw new SmartCardException("0000", e);
					}

				} else {
					throw new SmartCardException("0001", new Object[]{formatSerial(serialBytes)});
				}
			}
		}
	}

	private ApduResponse transmitChecked(CommandApdu command, int expectedSw) {
		if (traceCommands) {
			System.out.println(command
					+ " ?" + Integer.toHexString(command.getCla())
					+ ':' + Integer.toHexString(command.getIns())
					+ ":" + Integer.toHexString(command.getP1())
					+ ":" + Integer.toHexString(command.getP2())
					+ " data=" + MultiSoftToolkit.toHexString(command.getData()));
		}
		ApduResponse response = sendApdu(command);
		if (traceCommands) {
			System.out.println(response + " data=" + MultiSoftToolkit.toHexString(response.getData()));
		}
		// The accepted statuses are 9000, SW1 of 61, 6C, 3C or 00, and expectedSw. The
		// one-argument transmit passes -1 as expectedSw. Any other status becomes an exception
		// whose code is the status word in upper-case hex, for example "6A82".
		if (response.getSw() != 0x9000 &&
				response.getSw1() != 0x61 &&
				response.getSw1() != 0x6C &&
				response.getSw1() != 0x3C &&
				response.getSw1() != 0 &&
				response.getSw() != expectedSw) {
			throw new SmartCardException(Integer.toHexString(response.getSw()).toUpperCase());
		}
		return response;
	}

	protected abstract ApduResponse sendApdu(CommandApdu c);

	protected abstract String getReaderName();

	protected abstract String getAtr();

	protected abstract void beginTransaction();

	protected abstract void endTransaction();

	final boolean isInTransaction() {
		return inTransaction;
	}

}
