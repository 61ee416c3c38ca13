package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.Utils;

import java.nio.charset.StandardCharsets;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Stand-in for the card context of the Integra card library (no such library here): one card in
 * its terminal, spoken to over its basic channel with the commands of the stand-in card (stubs
 * com.melrinia.stubs.pcsc.IntegraCard, class 0x80, P1 P2 the offset or P1 the key slot). Status
 * words become the driver's exceptions: 63Cx a wrong PIN with x tries left (202), 6983 a blocked
 * PIN (208), any other IntegraException2 with the status word. validateLicense2 is the library's
 * licence check: the stand-in always refuses it.
 */
public final class IntegraDeviceContext2 {
	private final Card card;
	private boolean active = true;

	IntegraDeviceContext2(Card card) {
		this.card = card;
	}

	public boolean validateLicense2() {
		return false;
	}

	/** The card's serial number in hex. */
	public String getCardLabel() {
		return Utils.bytes2hex(send(0x02, 0, null, 256));
	}

	public String getCardModel() {
		return new String(send(0x04, 0, null, 256), StandardCharsets.US_ASCII);
	}

	public CardChannel getChannel() {
		return card.getBasicChannel();
	}

	/** False once the context is released; the card itself stays connected for its other contexts. */
	public boolean isChannelActive() {
		return active;
	}

	void release() {
		active = false;
	}

	/** One command; returns the response data. */
	byte[] send(int ins, int p1p2, byte[] data, int ne) {
		ResponseAPDU response;
		try {
			response = getChannel().transmit(data == null ? new CommandAPDU(0x80, ins, p1p2 >> 8, p1p2 & 0xFF, ne)
					: new CommandAPDU(0x80, ins, p1p2 >> 8, p1p2 & 0xFF, data, ne));
		} catch (CardException e) {
			throw new IntegraException2();
		}
		int sw = response.getSW();
		if (sw == 0x9000) {
			return response.getData();
		}
		if ((sw & 0xFFF0) == 0x63C0) {
			throw new DeviceException(202, sw & 0x0F);
		}
		if (sw == 0x6983) {
			throw new DeviceException(208);
		}
		throw new IntegraException2(sw);
	}
}
