package com.melrinia.util;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Поток вывода в консоль, который на Windows перекодирует вывод в заданную кодировку (по умолчанию cp866),
 * поскольку кодировка консоли Windows отличается от кодировки вывода Java.
 */
public class ConsoleStream extends PrintStream
{
	private PrintWriter writer;

	private static PrintStream originalOut;
	private static PrintStream originalErr;

	private ConsoleStream(PrintStream printStream) {
		// Cp866 is the default console code page used on Windows.
		this(printStream, "Cp866");
	}

	private ConsoleStream(PrintStream printStream, String charset) {
		super(printStream);

		initWriters(printStream, charset);
	}

	public static void main(String[] args) {
		ConsoleStream.register();

		System.err.println("Привет Мир!");
		System.out.println("Привет Мир!");
	}

	public static void register()
	{
		// Each call wraps the current streams, so registering twice wraps the wrappers.
		System.setOut(new ConsoleStream(System.out));
		System.setErr(new ConsoleStream(System.err));
	}

	public static void register(final String charset)
	{
		System.setOut(new ConsoleStream(System.out, charset));
		System.setErr(new ConsoleStream(System.err, charset));
	}

	public static void restore()
	{
		// Gives back the streams seen at the first registration even after several register calls.
		System.setOut(originalOut);
		System.setErr(originalErr);
	}

	private void initWriters(final PrintStream outputStream, final String charset)
	{
		// Запоминаем исходные потоки только один раз, до их подмены
		if (originalOut == null)
		{
			originalOut = System.out;
			originalErr = System.err;
		}

		final boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");

		try {
			// Off Windows the charset argument is ignored and the platform default is used.
			writer = new PrintWriter(isWindows ? new OutputStreamWriter(outputStream, charset) : new OutputStreamWriter(outputStream));
		}
		catch (final Exception e)
		{
			// On an unsupported charset the platform default encoding is used instead.
			e.printStackTrace();
			writer = new PrintWriter(new OutputStreamWriter(outputStream));
		}
	}

	@Override
	public void println(final Object o)
	{
		// Flushes after every call so text is not held in the writer's buffer.
		writer.println(o);

		writer.flush();
	}

	@Override
	public void print(final Object o)
	{
		writer.print(o);

		writer.flush();
	}

	@Override
	public void println(final String o)
	{
		writer.println(o);

		writer.flush();
	}

	@Override
	public void print(final String o)
	{
		writer.print(o);

		writer.flush();
	}

	@Override
	public void close() {
		super.close();

		writer.close();
	}
}
