/*
 * Entry point to the native signer: one instance holds a transmitter without a session for
 * library-wide commands and opens sessions, each with its own session-bound transmitter. The
 * signer logger is configured once with a console handler and stays off until setTraceMode enables
 * it.
 */
package com.melrinia.signer;

import com.google.gson.reflect.TypeToken;

import com.melrinia.signer.entities.LibraryInfo;

import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Signer {

    /**
     * Declared before instance, so the logger is set up before creating the transmitter triggers
     * native library loading, which already logs.
     */
    private static final Logger logger = configureLogger();

    private static final Signer instance = new Signer();

    private final NativeTransmitter transmitter = new NativeTransmitter();

    private Signer() {
    }

    public static Signer getInstance() {
        return instance;
    }

    public LibraryInfo getInformation() {
        return transmitter.sendTypedRequest(new Request2(SignerCommand.GET_PLUGIN_INFO), new TypeToken<LibraryInfo>() {});
    }

    public Session openSession() {
        Request2 request2 = new Request2(SignerCommand.OPEN_SESSION);
        // The reply to OPEN_SESSION is the session id that the new transmitter carries.
        String id = transmitter.sendRequest(request2);
        return new Session(new NativeTransmitter(id));
    }

    public void setTraceMode(boolean on) {
        // Child loggers such as NativeTransmitter's inherit this level, while the console handler
        // keeps its default INFO threshold.
        logger.setLevel(on ? Level.ALL : Level.OFF);
    }

    private static Logger configureLogger() {
        Logger logHandler = Logger.getLogger("com.melrinia.signer");
        logHandler.setUseParentHandlers(false);
        logHandler.setLevel(Level.OFF);

        final class SignerLogFormatter extends SimpleFormatter {
            private static final String pattern = "[%1$tF %1$tT] [%2$-7s] %3$s %n";

            @Override
            public synchronized String format(LogRecord r) {
                return String.format(pattern, new Date(r.getMillis()), r.getLevel().getLocalizedName(), r.getMessage());
            }
        }

        ConsoleHandler logFileHandler = new ConsoleHandler();
        logFileHandler.setFormatter(new SignerLogFormatter());
        logHandler.addHandler(logFileHandler);
        return logHandler;
    }
}
