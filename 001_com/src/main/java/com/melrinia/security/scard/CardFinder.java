/*
 * Finds smart cards in PC/SC readers and opens a session to a token chosen by name. A static
 * initializer picks the backend once: on amd64 Linux it first points the smartcardio library
 * property at a found libpcsclite, then sets mode 1 if javax.smartcardio loads, 2 if jpcsc loads
 * instead, or leaves 0. It also installs MskeyStreamHandlerFactory as the URL stream handler
 * factory through reflection. Subclasses supply hasNext/next over CardSessions, and listTokens and
 * getChannel walk them, filtering readers, verifying each card and naming it through
 * MultiSoftToolkit.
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

/**
 * Класс для поиска карт с сертификатами пользователей.
 */
public abstract class CardFinder {

    /**
     * Протокол работы, используемый при создании <code>java.net.URL</code> для ключей на карте.
     */
    public static final String MSKEY_URL_PROTOCOL = "mskey";

    private static final Logger logger = Logger.getLogger(CardFinder.class.getName());

    protected static final String RUTOKEN = "rutoken magistra";

    protected static final String RUTOKEN_ECP = "aktiv rutoken ecp";

    protected static final String MSKEY_K = "multisoft";

    protected static final String JACARTA_GOST = "jacarta gost";

    protected static final String TRUSTSCREEN = "melrinia trustscreen";

    protected static final String ANGARA = "melrinia angara";

    // Поддерживаемые сетевые считыватели
    private static final String[] supportedReaders =
        {"ibank2key", "reader", "ft scr2000", "castles", "omnikey",
         RUTOKEN,
         "feitian scr301",
         RUTOKEN_ECP,
         MSKEY_K,
         JACARTA_GOST,
         TRUSTSCREEN,
         ANGARA};

    // Исключаемые из обработки считыватели
    private static final String[] excludedReaders =
        {RUTOKEN,
         RUTOKEN_ECP,
         "ibank2key",
         "ft scr2000",
         "feitian scr301",
         MSKEY_K,
         JACARTA_GOST,
         ANGARA};

    // PC/SC mode: 0 - unsupported, 1 - throught javax.smarcardio, 2 - throught jpcsc.
    private static int       mode        = 0;
    /**
     * Indexed directly by mode, so the order must match the values 0, 1 and 2.
     */
    private static final String[] modeNames   = {"Unsupported", "Java Smart Card I/O", "JPC/SC"};


    /**
     * Maps a card ATR string to a reader name that isSupportedReader uses instead of the name the
     * reader reports.
     */
    static final Properties readerAliases = new Properties();
    private static final CardFinder defaultFinder;

    static {
        // A card with this ATR is treated as "jacarta gost", which contains JACARTA_GOST, so it
        // passes isSupportedReader whatever reader holds it.
        readerAliases.setProperty("3BDC18FF8191FE1FC38073C821136601061159000128", "jacarta gost");

        try {
            // Spaces are removed from the OS name, giving for example "amd64-Linux" on a 64-bit
            // Linux JVM.
            String osName = System.getProperty("os.arch") + "-"
                          + System.getProperty("os.name").replaceAll(" ", "");

            if (osName.startsWith("amd64-Linux")) {
                try {
                    // A failure here is only logged and does not affect the mode chosen below.
                    configurePcscLibrary();
                } catch (Exception e) {
                    logger.log(Level.WARNING, null, e);
                }
            }

            // Only a failure here leads to the jpcsc check; if both fail, mode stays 0 and
            // getInstance returns the empty finder.
            Class.forName("javax.smartcardio.TerminalFactory");
            mode = 1;
        } catch (Throwable e) {
            logger.log(Level.SEVERE, null, e);

            try {
                // Reached only when the javax.smartcardio class cannot be loaded.
                Class.forName("com.linuxnet.jpcsc.Context");
                mode = 2;
            } catch (Throwable jpcscError) {
                logger.log(Level.SEVERE, null, jpcscError);
            }
        }
        logger.log(Level.INFO, "PC/SC mode: {0}", modeNames[mode]);

        String version = System.getProperty("java.version");

        // Skipped for version strings starting with "1.1"; any reflection failure below is logged
        // and the existing factory is kept.
        if (version != null && !version.startsWith("1.1")) {
            try {
                Field factory;
                Class<?> urlClass = URL.class;

                (factory = urlClass.getDeclaredField("factory")).setAccessible(true);

                // URL.factory is static, so the argument to get and set is ignored; an existing
                // MskeyStreamHandlerFactory is kept, any other factory is replaced.
                if (!(factory.get(urlClass) instanceof MskeyStreamHandlerFactory)) {
                    factory.set(urlClass, new MskeyStreamHandlerFactory());
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, null, e);
            }
        }
        // Shared instance that getInstance returns while mode is 0.
        defaultFinder = new EmptyCardFinder();
    }

    /**
     * Recursively searches four library directories for regular files whose names start with
     * "libpcsclite.so", so versioned names such as libpcsclite.so.1 also match. If any directory
     * is missing, Files.find throws and the property stays unset. Of the matches, the path with
     * the fewest name elements wins: /usr/lib/libpcsclite.so.1 (3) beats
     * /usr/lib/x86_64-linux-gnu/libpcsclite.so.1 (4).
     */
    private static void configurePcscLibrary() throws IOException {
        Optional<Path> shortest;
        String[] libDirs = {"/lib", "/lib64", "/usr/lib", "/usr/local/lib"};
        String libName = "libpcsclite.so";

        Stream<Path> paths = Stream.empty();
        for (int i = 0; i < libDirs.length; ++i) {
            Stream<Path> foundPaths = Files.find(Paths.get(libDirs[i]), Integer.MAX_VALUE, (path, attributes) -> {
                if (path.getFileName().toString().startsWith(libName) && attributes.isRegularFile()) {
                    return true;
                }

                return false;
            });
            paths = Stream.concat(paths, foundPaths);
        }

        if ((shortest = paths.min(Comparator.comparing(Path::getNameCount))).isPresent()) {
            // Set before the TerminalFactory check in the static initializer, so the JDK
            // smartcardio provider can read it when it loads the PC/SC library.
            System.setProperty("sun.security.smartcardio.library",
                    shortest.get().toFile().getAbsolutePath());
        }
    }

    /**
     * @return Экземпляр класса, выполняющего поиск смарт-карт, используя механизм, поддерживаемый системой.
     */
    public static CardFinder getInstance() {
        // Modes 1 and 2 create a new finder on each call, so every caller starts its own walk over
        // the readers.
        switch(mode) {
            case 1:
                return new TerminalIterator();
            case 2:
                return new PcscCardFinder();
            default:
                return defaultFinder;
        }
    }

    /**
     * @return <code>true</code>, если поиск смарт-карт поддержтивается в данно системе.
     */
    public static boolean isPCSCSupported() {
        return mode != 0 ? true : false;
    }

    /**
     *
     * @return список доступных сетевых токенов
     */
    public List listTokens() {
        // Sessions from supported readers are released in the finally block once their token name
        // has been read. An error on one card is logged and that card is skipped. An exception
        // from hasNext or next ends the walk and is logged at FINE, and the tokens found so far
        // are returned.
        CardSession session;
        List<String> tokens = new ArrayList<String>();

        try {
            while (hasNext()) {
                session = next();

                if (isSupportedReader(session.getReaderName(), session.getAtr())) {
                    try {
                        // The card must pass verification before its token name is read.
                        session.verifyCard();

                        tokens.add(MultiSoftToolkit.getTokenName(session));
                    } catch (Exception exc) {
                        logger.log(Level.SEVERE,
                                "PC/SC terminal '" + session.getReaderName() + "' error:",
                                exc);
                    } finally {
                        session.release();
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.FINE, null, e);
        }

        return tokens;
    }

    /**
     * @param tokenURL
     *            url сетевого токена
     * @return <code>true</code>, если задан ПИН-код для доступа к сетевому токену <code>tokenURL</code>.
     */
    public boolean isUserPinSet(URL tokenURL) {
        return MultiSoftToolkit.getInstance(tokenURL).isUserPinSet();
    }

    /**
     * @param tokenURL
     *            url токена
     * @return <code>true</code>, если токен <code>tokenURL</code> поддерживает TrustScreen.
     */
    public boolean isTrustSignSupported(URL tokenURL) {
        return MultiSoftToolkit.getInstance(tokenURL).isTrustScreen();
    }

    /**
     * Ищет карту с токеном, имя которого задано в <code>url</code>.
     * Если такая карта найдена, то возрващает интерфейс <code>CardSession</code> для работы с ней.
     * @param url     url токена, имя токена задаётся путём.
     * @return CardSession для работы с найденной картой.
     */
    public CardSession getChannel(URL url) {
        // Consumes readers until one holds a token whose name equals the URL's file part without
        // its leading character. The matching session is returned unreleased, so the caller owns
        // it and must release it.
        CardSession session;
        char[] tokenNameChars;
        String tokenName;
        while (hasNext()) {
            session = next();
            String atr = session.getAtr();

            if (isSupportedReader(session.getReaderName(), atr)) {
                try {
                    session.verifyCard();

                    tokenName = MultiSoftToolkit.getTokenName(session);
                    // For a file part of "/Token1" the compared name is "Token1". An empty file
                    // part makes substring throw, which the catch below handles like any other
                    // card error.
                    tokenNameChars = url.getFile().substring(1).toCharArray();

                    if (Arrays.equals(tokenNameChars, tokenName.toCharArray())) {
                        return session;
                    } else {
                        session.release();
                    }
                } catch (Exception e) {
                    session.release();
                    logger.log(Level.SEVERE, "PC/SC terminal '"
                            + session.getReaderName() + "' error:", e);
                }
            }
        }

        // Reached once every reader has been tried without a match; the exception carries code
        // "0001" and the requested token name.
        throw new SmartCardException("0001", new Object[]{url.getFile().substring(1)});
    }

    /**
     * @return <code>true</code>, если в списке доступных считывателей есть следующий.
     */
    public abstract boolean hasNext();

    /**
     * @return Следующий в списке доступных считыватель
     */
    public abstract CardSession next();

    /**
     * The ATR alias, when present, replaces the reported name. The lowercased name is then tested
     * for any supported entry as a substring, so "Aktiv Rutoken ECP 0" matches "aktiv rutoken
     * ecp", and any name containing "reader" also passes.
     */
    private static boolean isSupportedReader(String readerName, String ATR) {
        if (ATR != null && readerAliases.containsKey(ATR)) {
            readerName = readerAliases.getProperty(ATR);
        }

        for (int i = 0; i < supportedReaders.length; i++) {
            if (readerName.toLowerCase().indexOf(supportedReaders[i]) != -1) {
                return true;
            }
        }

        logger.log(Level.WARNING, "Unsupported reader: {0}", readerName);

        return false;
    }

    /**
     * Uses the same case-insensitive substring test against the excluded list without ATR aliases:
     * "OMNIKEY 3121" is allowed, while "Rutoken Magistra 1" is not.
     */
    static boolean isAllowedReader(String readerName) {
        for (int i = 0; i < excludedReaders.length; i++) {
            if (readerName.toLowerCase().indexOf(excludedReaders[i]) != -1) {
                return false;
            }
        }

        return true;
    }
}
