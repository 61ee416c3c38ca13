/*
 * Exception for scenario loading. fromIOException turns an I/O failure into a localized message:
 * it picks a locale, loads the NetExceptionParser bundle, and builds a pattern from bundle strings
 * chosen by exception type. It then fills the pattern's {0}, {1} and {2} with the exception
 * message, the source file and the destination file. The constructors that take a cause store it
 * in the inherited cause field.
 */
package com.melrinia.util;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

@SuppressWarnings("serial")
public class ScenarioLoadException extends BaseException {

	public ScenarioLoadException() {
		super();
	}

	public ScenarioLoadException(String message) {
		super(message);
	}
	
	public ScenarioLoadException(String message, Throwable cause) {
	    super(message);
	    // The cause is set on the inherited field, not passed to the superclass constructor.
	    this.cause = cause;
    }
    
	public ScenarioLoadException(Throwable cause) {
		// cause must be non-null; the message comes from its localized message.
		super(cause.getLocalizedMessage());
	    this.cause = cause;
    }


	public static ScenarioLoadException fromIOException(IOException e, String sourcefile, String destfile, String localeStr) {
        String msgKey = e.getMessage();
        StringTokenizer tokens;
        Locale locale;
        String rcPath;
        ResourceBundle messagesRc;
        String rcKey;
        String packageName = ScenarioLoadException.class.getName().substring(0,
                ScenarioLoadException.class.getName().lastIndexOf(".")).replace(".", "/");

        // A string such as "en_US" splits into two tokens and gives that locale; "en", or anything
        // with more parts, falls back to ru_RU.
        tokens = new StringTokenizer(localeStr, "_");
        if (tokens.countTokens() == 2) {
            locale = new Locale(tokens.nextToken(), tokens.nextToken());
        } else {
            locale = new Locale("ru", "RU");
        }
        // For example, this resolves to com/melrinia/util/rc/NetExceptionParser, next to this class.
        rcPath = packageName + "/rc/NetExceptionParser";
        messagesRc = ResourceBundle.getBundle(rcPath, locale);
        // The first matching branch wins. NoRouteToHostException and ConnectException both extend
        // SocketException, so they must be tested before it or they would get the broken-pipe
        // text.
        if (e instanceof UnknownHostException) {
            rcKey = messagesRc.getString("connection") + messagesRc.getString("recomendation")
                    + messagesRc.getString("unknown.host");
            // Only the unknown-host and no-route branches prefix the message passed as {0}.
            msgKey = "Unknown host exception: " + msgKey;
        } else if (e instanceof NoRouteToHostException) {
            rcKey = messagesRc.getString("connection") + messagesRc.getString("recomendation")
                    + messagesRc.getString("no.route.to.host");
            msgKey = "NoRouteToHostException: " + msgKey;
        } else if (e instanceof ConnectException) {
            rcKey = messagesRc.getString("connection") + messagesRc.getString("recomendation")
                    + messagesRc.getString("connection.refused");
        } else if (e instanceof ChainedException) {
            rcKey = messagesRc.getString("broken") + messagesRc.getString("recomendation")
                    + messagesRc.getString("read.error");
        } else if (e instanceof BaseException) {
            rcKey = messagesRc.getString("connection") + messagesRc.getString("recomendation")
                    + messagesRc.getString("receive.handshake.result");
        } else if (e instanceof SocketTimeoutException) {
            rcKey = messagesRc.getString("read") + messagesRc.getString("recomendation")
                    + messagesRc.getString("read.error");
        } else if (e instanceof SocketException) {
            rcKey = messagesRc.getString("conn.error") + messagesRc.getString("recomendation")
                    + messagesRc.getString("broken.pipe");
        } else {
            rcKey = messagesRc.getString("server.error") + messagesRc.getString("recomendation");
        }
        // The bundle text is used as a MessageFormat pattern, so single quotes in it act as
        // quoting, and braces must form valid placeholders.
        MessageFormat msg = new MessageFormat(rcKey);
        String[] params = { msgKey, sourcefile, destfile };
        // The original exception is kept as the cause of the new one.
        return new ScenarioLoadException(msg.format(params), e);
    }
}
