/*
 * Picks a PC/SC backend once, when the class initializes, and gives a common way to walk card
 * readers. The static block points the JDK smart card library at libpcsclite on amd64 Linux,
 * probes javax.smartcardio and then jpcsc, and stores the result in pcscMode, which getInstance
 * reads. It also installs MskeyStreamHandlerFactory as the URL stream handler factory. Subclasses
 * supply hasNext and next. listTokens and getChannel consume them, filter readers by name or ATR,
 * check identity and read each token name through MultiSoftToolkit.
 */
package com.melrinia.security.scard;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public abstract class CardFinder {
	
	public static final String MSKEY_URL_PROTOCOL = "mskey";
	
	private final static Logger LOG = Logger.getLogger(CardFinder.class.getName());
	
	protected static final String RUTOKEN_MAGISTRA_NAME = "rutoken magistra";

	protected static final String AKTIV_RUTOKEN_ECP_NAME = "aktiv rutoken ecp";

	protected static final String MULTISOFT_NAME = "multisoft";

	protected static final String JACARTA_GOST_NAME = "jacarta gost";
	
	protected static final String MELRINIA_TRUSTSCREEN_NAME = "melrinia trustscreen";
	
	protected static final String MELRINIA_ANGARA_NAME = "melrinia angara";
	
	/**
	 * Lower-case fragments matched as substrings of the lower-cased reader name; the entry
	 * "reader" accepts any name containing that word, e.g. "Generic USB Reader 0".
	 */
	private static final String[] SUPPORTED_READERS = {
		"ibank2key", 
		"reader", 
		"ft scr2000", 
		"castles",
		"omnikey", 
		RUTOKEN_MAGISTRA_NAME,
		"feitian scr301", 
		AKTIV_RUTOKEN_ECP_NAME,
		MULTISOFT_NAME,
		JACARTA_GOST_NAME,
		MELRINIA_TRUSTSCREEN_NAME,
		MELRINIA_ANGARA_NAME
		};
	
	/**
	 * Overlaps SUPPORTED_READERS, so a name containing "jacarta gost" passes the private check yet
	 * fails the package-private one.
	 */
	private static final String[] UNSUPPORTED_READERS = {
		RUTOKEN_MAGISTRA_NAME,
		AKTIV_RUTOKEN_ECP_NAME,
		"ibank2key", 
		"ft scr2000",
		"feitian scr301",
		MULTISOFT_NAME,
		JACARTA_GOST_NAME,
		MELRINIA_ANGARA_NAME
		};
	
	
	private static final String[] PCSC_MODE_NAMES = {"Unsupported", 
		"Java Smart Card I/O", "JPC/SC"};
			
	// 0 - не поддерживается, 1 - javax.smartcardio, 2 - jpcsc
	private static int pcscMode = 0;
	
	/**
	 * Maps an ATR string to a name fragment, so the card is judged by that fragment instead of its
	 * reported reader name.
	 */
	static final Properties READER_ALIASES = new Properties();
	
	static {
		READER_ALIASES.setProperty("3BDC18FF8191FE1FC38073C821136601061159000128", JACARTA_GOST_NAME);
		
		try {
			String operaProp = System.getProperty("os.arch");
			String osNameProp = System.getProperty("os.name");
			// E.g. os.arch "amd64" and os.name "Linux" give "amd64-Linux"; spaces in the OS name
			// are removed before the prefix test.
			String arch = operaProp + '-' + osNameProp.replaceAll(" ", "");
			
			if (arch.startsWith("amd64-Linux")) {
				// The library path must be set before javax.smartcardio loads its native library,
				// so this call comes before the class probe. A failed search is only logged.
				try {
					configureSunPcscLibrary();
				} catch (Exception e) {
					LOG.log(Level.WARNING, null, e);
				}
			}
			
			Class.forName("javax.smartcardio.TerminalFactory");
			
			pcscMode = 1;

		} catch (Throwable e) {
			// A failure of the javax.smartcardio probe drops to jpcsc.
			LOG.log(Level.SEVERE, null, e);
			
			try {
				Class.forName("com.linuxnet.jpcsc.Context");
				pcscMode = 2;
								
			} catch (Throwable ee) {
				LOG.log(Level.SEVERE, null, ee);
			}	
		}
		
		LOG.log(
			Level.INFO, 
			"PC/SC mode: {0}", 
			PCSC_MODE_NAMES[pcscMode]);
		
		
		String javaVersionProp = System.getProperty("java.version");
		
		if ((javaVersionProp != null) && !javaVersionProp.startsWith("1.1")) {
			try {
				Class urlClass = URL.class;
				// Writes URL's static factory field directly, replacing any factory already there,
				// which URL.setURLStreamHandlerFactory would refuse to do. If reflective access is
				// refused, the error is logged and no factory is installed.
				Field fld = urlClass.getDeclaredField("factory");
				fld.setAccessible(true);
				Object obj = fld.get(urlClass);
				
				if (!(obj instanceof MskeyStreamHandlerFactory)) {
					fld.set(
						urlClass, 
						new MskeyStreamHandlerFactory((byte) 0));
				}
				
			} catch (Exception e) {
				LOG.log(Level.SEVERE, null, e);
			}
		}
	}
	
	
	/**
	 * Searches each directory at any depth for regular files whose names start with
	 * libpcsclite.so. It sets sun.security.smartcardio.library to the match with the fewest path
	 * elements; if nothing is found, the property is left unchanged.
	 */
	private static void configureSunPcscLibrary() throws IOException {
		
		String libDirs[] = {
			"/lib",
			"/lib64",
			"/usr/lib",
			"/usr/local/lib",
			};
		
		String libNamePrefix = "libpcsclite.so";
		
		Stream<Path> pcscLibs = Stream.empty();
		
		for (String libDir : libDirs) {
			// Files.find throws an IOException at once for a missing directory, which ends the
			// whole search before any property is set.
			pcscLibs = Stream.concat(
				pcscLibs,
				Files.find(
					Paths.get(libDir),
					Integer.MAX_VALUE,
					(path, attributes) -> {
						if (path
							.getFileName()
							.toString()
							.startsWith(libNamePrefix)
							&& 
							attributes.isRegularFile()) {
							return true;							
						}
						return false;
					}));
		}
		
		// On a tie Stream.min keeps the earlier file, e.g. /lib/x86_64-linux-gnu/libpcsclite.so.1
		// beats /usr/lib/libpcsclite.so.1, since both have three elements and /lib is searched
		// first.
		Optional<Path> optPcscLib = pcscLibs.min(
			Comparator.comparing(Path::getNameCount));
		
		if (optPcscLib.isPresent()) {
			System.setProperty(
				"sun.security.smartcardio.library", 
				optPcscLib.get().toFile().getAbsolutePath());
		}
	}
	
	/**
	 * Modes 1 and 2 build a new finder on each call, and mode 0 returns the shared empty finder. A
	 * SmartCardioCardFinder walks its terminals only once, so take a fresh instance for each scan.
	 */
	public static CardFinder getInstance() {
		
		switch (pcscMode) {
			case 1:
				return new SmartCardioCardFinder();
			case 2:
				return new PcscCardFinder();
			default:
				return DEFAULT_INSTANCE;
		}
	}
	
	public static boolean isPCSCSupported() {
		return (pcscMode != 0);
	}
	
	/**
	 * Errors from one reader are logged and that token is skipped. An exception from hasNext or
	 * next ends the walk and is logged at FINE, so the result may be partial or empty instead of
	 * an error.
	 */
	public List listTokens() {
		
		List tokenNames = new ArrayList();
			
		try {
			while (hasNext()) {
				CardSession tokenChannel = next();
				
				String readerName = tokenChannel.getReaderName();
				String readerAtr = tokenChannel.getAtr();
				
				if (isSupportedReader(readerName, readerAtr)) {
					try {
						tokenChannel.verifyIdentity();	
						tokenNames.add(MultiSoftToolkit.readTokenName(tokenChannel));
					
					} catch (Exception e) {
						LOG.log(
							Level.SEVERE, 
							new StringBuilder("PC/SC terminal '")
								.append(tokenChannel.getReaderName())
								.append("' error:")
								.toString(), 
							e);
						
					} finally {
						tokenChannel.disconnectCard();
					}
				}
			}
			
		} catch (Exception e) {
			LOG.log(Level.FINE, null, e);
		}
		
		return tokenNames;
	}
	
	public boolean isUserPinSet(URL tokenUrl) {
		return MultiSoftToolkit.getInstance(tokenUrl).isUserPinSet();
	}
	
	public boolean isTrustSignSupported(URL tokenUrl) {
		return MultiSoftToolkit.getInstance(tokenUrl).isTrustScreen();
	}
	
	/**
	 * Returns the first supported card whose token name equals the URL file part without its first
	 * character, e.g. getFile() "/0123" is compared with "0123". The returned session stays
	 * connected for the caller to close. Cards that don't match or that fail are disconnected
	 * here. If none matches, SmartCardException "0001" is thrown with the wanted name.
	 */
	public CardSession getChannel(URL tokenUrl) {	
		while (hasNext()) {
			CardSession tokenChannel = next();
			String readerAtr = tokenChannel.getAtr();
			
			if (isSupportedReader(tokenChannel.getReaderName(), readerAtr)) {
				try {
					tokenChannel.verifyIdentity();
					String tokenName = MultiSoftToolkit.readTokenName(tokenChannel);
					
					if (!Arrays.equals(
						tokenUrl.getFile().substring(1).toCharArray(), 
						tokenName.toCharArray())) {
						tokenChannel.disconnectCard();					
						continue;
					}
					
					return tokenChannel;
					
				} catch (Exception e) {
					tokenChannel.disconnectCard();
					
					LOG.log(
						Level.SEVERE, 
						new StringBuilder("PC/SC terminal '")
							.append(tokenChannel.getReaderName())
							.append("' error:")
							.toString(), 
						e);
					
				}
			}
		}
		
		throw new SmartCardException("0001", new Object[] {tokenUrl.getFile().substring(1)});
	}
	
	public abstract boolean hasNext();
	
	public abstract CardSession next();
	
	/**
	 * A null reader name with no ATR alias throws NullPointerException at toLowerCase; each
	 * rejection is logged at WARNING.
	 */
	private static boolean isSupportedReader(String readerName, String readerAtr) {
		
		String name = readerName;
		
		if (readerAtr != null && READER_ALIASES.containsKey(readerAtr)) {
			name = READER_ALIASES.getProperty(readerAtr);
		}
		
		for (int i = 0; i < SUPPORTED_READERS.length; i++) {
			if (name.toLowerCase().indexOf(SUPPORTED_READERS[i]) != -1) {
				return true;
			}
		}
		
		LOG.log(Level.WARNING, "Unsupported reader: {0}", name);
		return false;
	}
	
	/**
	 * Returns false when the name matches a reader listed in UNSUPPORTED_READERS.
	 */
	static boolean isSupportedReader(String readerName) {
		
		for (int i = 0; i < UNSUPPORTED_READERS.length; i++) {
			
			if (readerName.toLowerCase().indexOf(UNSUPPORTED_READERS[i]) != -1) {
				return false;
			}
		}
		
		return true;
	}
	
	private static final CardFinder DEFAULT_INSTANCE = new EmptyCardFinderIterator();
}
