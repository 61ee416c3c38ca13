package com.melrinia.stubs.pcsc;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Stand-in for the PC/SC host (no reader hardware here): a javax.smartcardio provider whose
 * terminals hold cards answered by a Java applet. install() registers it and makes it the
 * default TerminalFactory type; call it before javax.smartcardio.TerminalFactory is first used.
 */
public final class CardHost {

	/** Terminal factory type of this stand-in. */
	public static final String TYPE = "MelriniaStub";

	/**
	 * The card's behaviour: answers one command APDU with a response APDU (data and SW1 SW2).
	 */
	public interface Applet {
		byte[] getAtr();

		byte[] process(byte[] command) throws CardException;
	}

	private static final Map<String, Applet> terminals = new LinkedHashMap<String, Applet>();

	private CardHost() {
	}

	public static synchronized void install() {
		if (Security.getProvider(TYPE) == null) {
			Provider provider = new Provider(TYPE, "1.0", "PC/SC host stand-in") {
				private static final long serialVersionUID = 1L;
			};
			provider.put("TerminalFactory." + TYPE, StubTerminalFactory.class.getName());
			Security.addProvider(provider);
		}
		// the JDK reads the default type from this system property when TerminalFactory loads
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", TYPE);
	}

	/**
	 * Runs a program's main class (the first argument; the rest are its arguments) with this host
	 * installed, an iBank2Key card and an Integra card each in its terminal, as a user's machine with
	 * the tokens plugged in.
	 */
	public static void main(String[] args) throws Exception {
		install();
		insert("MELRINIA USB-Token iBank2key 0", new IBank2KeyCard(new byte[] {1, 2, 3, 4}));
		insert("Stub card reader 1", new IntegraCard(new byte[] {5, 6, 7, 8}));
		Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}

	/** Puts a card (its applet) in the terminal of that name; null takes the card out. */
	public static synchronized void insert(String terminalName, Applet applet) {
		if (applet == null) {
			terminals.remove(terminalName);
		} else {
			terminals.put(terminalName, applet);
		}
	}

	static synchronized List<CardTerminal> list() {
		List<CardTerminal> result = new ArrayList<CardTerminal>();
		for (Map.Entry<String, Applet> e : terminals.entrySet()) {
			result.add(new Terminal(e.getKey()));
		}
		return result;
	}

	static synchronized Applet appletIn(String terminalName) {
		return terminals.get(terminalName);
	}

	static final class Terminals extends CardTerminals {
		@Override
		public List<CardTerminal> list(State state) {
			// every terminal of the stand-in holds a card
			return state == State.CARD_ABSENT ? new ArrayList<CardTerminal>() : CardHost.list();
		}

		@Override
		public boolean waitForChange(long timeout) {
			return false;
		}
	}

	static final class Terminal extends CardTerminal {
		private final String name;

		Terminal(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Card connect(String protocol) throws CardException {
			Applet applet = appletIn(name);
			if (applet == null) {
				throw new CardNotPresentException("No card in " + name);
			}
			return new StubCard(name, applet);
		}

		@Override
		public boolean isCardPresent() {
			return appletIn(name) != null;
		}

		@Override
		public boolean waitForCardPresent(long timeout) {
			return isCardPresent();
		}

		@Override
		public boolean waitForCardAbsent(long timeout) {
			return !isCardPresent();
		}

		@Override
		public String toString() {
			return "Stub terminal: " + name;
		}
	}

	static final class StubCard extends Card {
		private final String terminalName;
		private final Applet applet;
		private boolean connected = true;
		private final Channel basic = new Channel(this, 0);

		StubCard(String terminalName, Applet applet) {
			this.terminalName = terminalName;
			this.applet = applet;
		}

		@Override
		public ATR getATR() {
			return new ATR(applet.getAtr());
		}

		@Override
		public String getProtocol() {
			return "T=1";
		}

		@Override
		public CardChannel getBasicChannel() {
			return basic;
		}

		@Override
		public CardChannel openLogicalChannel() throws CardException {
			throw new CardException("Logical channels are not supported");
		}

		@Override
		public void beginExclusive() {
		}

		@Override
		public void endExclusive() {
		}

		@Override
		public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
			throw new CardException("Control commands are not supported");
		}

		@Override
		public void disconnect(boolean reset) {
			connected = false;
		}

		byte[] process(byte[] command) throws CardException {
			if (!connected) {
				throw new IllegalStateException("Card has been disconnected");
			}
			return applet.process(command);
		}

		@Override
		public String toString() {
			// the token framework reads the card state from the end of this text
			return "Stub card in " + terminalName + ", protocol T=1, state " + (connected ? "OK" : "DISCONNECTED");
		}
	}

	static final class Channel extends CardChannel {
		private final StubCard card;
		private final int number;

		Channel(StubCard card, int number) {
			this.card = card;
			this.number = number;
		}

		@Override
		public Card getCard() {
			return card;
		}

		@Override
		public int getChannelNumber() {
			return number;
		}

		@Override
		public ResponseAPDU transmit(CommandAPDU command) throws CardException {
			return new ResponseAPDU(card.process(command.getBytes()));
		}

		@Override
		public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
			byte[] in = new byte[command.remaining()];
			command.get(in);
			byte[] out = card.process(in);
			response.put(out);
			return out.length;
		}

		@Override
		public void close() throws CardException {
			throw new IllegalStateException("The basic channel cannot be closed");
		}
	}
}
