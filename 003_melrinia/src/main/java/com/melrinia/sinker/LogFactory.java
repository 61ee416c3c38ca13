/*
 * Holds one eagerly created instance that builds a rotating file logger under ./log and keeps the
 * last one it built. The log level is read once, when that instance is created, and applies to
 * every logger it makes; releaseLogger closes the current logger and clears it, so getLogger then
 * returns null.
 */
package com.melrinia.sinker;

import com.melrinia.util.ErrorHandler;
import com.melrinia.util.Messages;
import com.melrinia.util.RotatingLogStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Scanner;

/**
 * Creates and holds the log writer. The log level is read from
 * ./_logconf.txt.
 */
public final class LogFactory {
	/**
	 * Declared before instance so that it is already set when the eager constructor's field
	 * initializer reads the level.
	 */
	private static final File logConfFile = new File("./_logconf.txt");
	private static LogFactory instance = new LogFactory();

	private ErrorHandler logger;
	private final int logLevel = readLogLevel();

	private LogFactory() {
	}

	public static LogFactory getInstance() {
		return instance;
	}

	/**
	 * Initializes new logger.
	 * @param name
	 *            Prefix for log file name.
	 * @return the logger
	 * @throws SinkerException
	 *             Throws an exception if the logger cannot be created.
	 */
	public ErrorHandler createLogger(String name) throws SinkerException {
		// The directory is relative to the working directory; if it cannot be created, a
		// SinkerException with code 4 is thrown.
		File logDirectory = new File("." + File.separatorChar + "log");
		if (!logDirectory.exists()) {
			boolean created = logDirectory.mkdirs();
			if (!created) {
				throw new SinkerException(4, Messages
						.getMessage("CanNotCreateLog"));
			}
		}

		try {
			File logFile = new File(logDirectory, name + ".log");
			RotatingLogStream logStream = new RotatingLogStream(logFile, 0, 0,
					9);
			logger = new ErrorHandler(logStream);
			logger.setLevel(logLevel);
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"dd.MM.yyyy HH:mm:ss.SSS");
			logger.setDateFormat(dateFormat);
		} catch (IOException e) {
			throw new SinkerException(4, Messages
					.getMessage("CanNotCreateLog"), e);
		}
		return logger;
	}

	public ErrorHandler getLogger() {
		return logger;
	}

	void releaseLogger() {
		if (logger != null) {
			logger.close();
			logger = null;
		}
	}

	/**
	 * Maps the first token of the file case-insensitively: DEBUG gives 3, ERROR gives 1, anything
	 * else gives 2. A missing or empty file, or any read error, also gives 2.
	 */
	private int readLogLevel() {
		try {
			Scanner in = null;
			try {
				in = new Scanner(new FileReader(logConfFile));
				String level = in.next().trim().toUpperCase();

				if (level.equals("DEBUG")) {
					return 3;
				} else if (level.equals("ERROR")) {
					return 1;
				} else {
					return 2;
				}
			} finally {
				if (in != null) in.close();
			}
		} catch (Exception e) {
			;
		}

		return 2;
	}
}
