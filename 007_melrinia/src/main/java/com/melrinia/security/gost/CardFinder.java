/*
 * Locates PC/SC smart-card readers and the tokens in them. A static initializer probes the
 * classpath once to pick an access mode, and getInstance returns a finder for that mode.
 * Subclasses supply the hasNext/next iteration, while this class filters readers by name or ATR,
 * initializes each card and reads its label through CardSession. It then either lists the labels
 * or returns the channel whose label matches a token URL, resetting every channel it does not
 * return.
 */
package com.melrinia.security.gost;

import java.net.URL;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

/**
 * Библиотека для доступа к считывателям смарт-карт.
 */
public abstract class CardFinder {
	protected static final String RUTOKEN_MAGISTRA = "rutoken magistra";
	protected static final String AKTIV_RUTOKEN_ECP = "aktiv rutoken ecp";
	protected static final String MULTISOFT = "multisoft";
	protected static final String JACARTA_GOST = "jacarta gost";
	protected static final String MELRINIA_TRUSTSCREEN = "melrinia trustscreen";
	protected static final String MELRINIA_ANGARA = "melrinia angara";

	/*
	 * поддерживаемые считыватели
	 */
	private static final String[] KNOWN_READERS = {"ibank2key", "reader",
			"ft scr2000", "castles", "omnikey", RUTOKEN_MAGISTRA, "feitian scr301",
			AKTIV_RUTOKEN_ECP, MULTISOFT, JACARTA_GOST, MELRINIA_TRUSTSCREEN, MELRINIA_ANGARA};

	/**
	 * считыватели, для которых isUnlistedReader возвращает false
	 */
	private static final String[] EXCLUDED_READERS = { RUTOKEN_MAGISTRA,
			AKTIV_RUTOKEN_ECP, "ibank2key", "ft scr2000", "feitian scr301",
			MULTISOFT, JACARTA_GOST, MELRINIA_ANGARA };

	/**
	 * Indexed by the MODE_ constants, so the order must match their values 0, 1 and 2.
	 */
	private static final String[] PCSC_MODE_NAMES = { "Unsupported",
			"Java Smart Card I/O", "JPC/SC" };

	private static final int MODE_NONE = 0;

	private static final int MODE_SMARTCARDIO = 1;

	private static final int MODE_JPCSC = 2;

	/** выбранный режим работы лайб */
	private static int pcscMode = MODE_NONE;

	/**
	 * Maps an exact ATR string to a reader name, which isSupportedReader uses in place of the
	 * terminal's own name.
	 */
	static final Properties atrNameOverrides = new Properties();

	static {
		atrNameOverrides.setProperty("3BDC18FF8191FE1FC38073C821136601061159000128", JACARTA_GOST);

		// On Windows only the javax.smartcardio API is tried; elsewhere JPC/SC is tried first with
		// smartcardio as the fallback. If no class loads, pcscMode stays MODE_NONE, and a failed
		// probe prints its stack trace without stopping class initialization.
		if (System.getProperty("os.name").indexOf("Windows") != -1) {
			// used Java Smart Card I/O as predefined
			try {
				Class.forName("javax.smartcardio.TerminalFactory");
				pcscMode = MODE_SMARTCARDIO;
			}
			catch (Throwable th) {
				th.printStackTrace();
			}
		}
		else {
			// used JPC/SC as predefined
			try {
				Class.forName("com.linuxnet.jpcsc.Context");
				pcscMode = MODE_JPCSC;
			}
			catch (Throwable th) {
				th.printStackTrace();
				try {
					Class.forName("javax.smartcardio.TerminalFactory");
					pcscMode = MODE_SMARTCARDIO;
				}
				catch (Throwable z) {
					z.printStackTrace();
				}
			}
		}
		System.out.println("PC/SC mode: " + PCSC_MODE_NAMES[pcscMode]);
	}

	/**
	 * Modes with a PC/SC library get a new finder object on each call, while MODE_NONE shares the
	 * single PlainCardFinder instance.
	 */
	public static CardFinder getInstance() {
		switch (pcscMode) {
		case MODE_SMARTCARDIO:
			return new CardTerminalIterator();
		case MODE_JPCSC:
			return new SmartCardReaderFinder();
		default:
			return DEFAULT_FINDER;
		}
	}

	private static final CardFinder DEFAULT_FINDER = new PlainCardFinder();

	public static boolean isPCSCSuppored() {
		return pcscMode != MODE_NONE;
	}

	/**
	 * Returns the labels of tokens in supported readers. A failing card is logged and skipped, and
	 * an exception from the iteration itself is printed and ends the scan with the labels gathered
	 * so far.
	 */
	public Vector listTokens() throws SmartCardException {
		Vector tokens = new Vector();
		try {
			while (hasNext()) {
				SmartCardAppletBase scab = next();
				if (isSupportedReader(scab.getAppletName(), scab.getAppletVersion())) {
					try {
						scab.initialize();
						tokens.add(CardSession.readFileText(scab));
					}
					catch (Exception ex) {
						System.err.println("PC/SC terminal '" + scab.getAppletName() + "' error:");
						ex.printStackTrace();
					}
					finally {
						// Runs after every attempt, whether it succeeded or failed, so listing
						// leaves no card initialized.
						scab.resetState();
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return tokens;
	}

	/**
	 * @param tokenURL
	 * @return <code>true</code> если для указанного токена установлен
	 *         пользовательский PIN
	 * @throws SmartCardException
	 */
	public boolean isUserPinSet(URL tokenURL) throws SmartCardException {
		CardSession session = CardSession.findSession(tokenURL);
		return session.isBlocked();
	}

	/**
	 * @param tokenURL
	 * @return <code>true</code> если указанный токен поддерживает
	 *         доверенную подпись
	 * @throws SmartCardException
	 */
	public boolean isTrustSignSupported(URL tokenURL) throws SmartCardException {
		CardSession session = CardSession.findSession(tokenURL);
		return session.usesSecureChannel();
	}

	/**
	 * Ищет ридер, соответствующий указанному URL, и на нём инициализирует
	 * смарт-карту.
	 * 
	 * @param tokenURL
	 * @return установленный канал обмена с картой
	 * @throws SmartCardException
	 */
	public SmartCardAppletBase getChannel(URL tokenURL) throws SmartCardException {
		while (hasNext()) {
			SmartCardAppletBase scab = next();
			String atr = scab.getAppletVersion();
			if (isSupportedReader(scab.getAppletName(), atr)) {
				try {
					scab.initialize();
					String label = CardSession.readFileText(scab);
					// The URL path without its leading slash must equal the label exactly and
					// case-sensitively, e.g. "/Token1" matches the label "Token1".
					if (Arrays.equals(tokenURL.getFile().substring(1).toCharArray(), label.toCharArray()))
						return scab;
					else
						scab.resetState(); // следующий токен
				}
				catch (Exception ex) {
					scab.resetState();

					System.err.println("PC/SC terminal '" + scab.getAppletName() + "' error:");
					ex.printStackTrace();
				}
			}
		}
		// Error code "0001" carries the label that was searched for when no supported reader held
		// it.
		throw new SmartCardException("0001", new Object[] { tokenURL.getFile().substring(1) });
	}

	public abstract boolean hasNext() throws SmartCardException;

	public abstract SmartCardAppletBase next();

	boolean isSupportedReader(String name, String atr) {
		String readerName = name;
		// An ATR listed in atrNameOverrides replaces the reported name before matching; a null ATR
		// leaves the name as reported.
		if (atr != null && atrNameOverrides.containsKey(atr)) {
			readerName = atrNameOverrides.getProperty(atr);
		}
		for (int i = 0; i < KNOWN_READERS.length; i++) {
			// This is a case-insensitive substring match, so the generic "reader" entry accepts a
			// name like "USB Reader 0"; each rejected name is logged to stderr.
			if (readerName.toLowerCase().indexOf(KNOWN_READERS[i]) != -1) {
				return true;
			}
		}
		System.err.println("Unsupported reader: " + readerName);
		return false;
	}

	/**
	 * проверка на наличие в списке EXCLUDED_READERS
	 * 
	 * @param name
	 *            имя ридера
	 * @return <code>false</code> если имя ридера найдено в списке
	 */
	static boolean isUnlistedReader(String name) {
		// Uses the same lowercase substring test as isSupportedReader, but four known entries,
		// including "reader", are absent from this list, so a name like "USB Reader 0" is both
		// supported and unlisted.
		for (int i = 0; i < EXCLUDED_READERS.length; i++) {
			if (name.toLowerCase().indexOf(EXCLUDED_READERS[i]) != -1) {
				return false;
			}
		}
		return true;
	}
}
