package com.melrinia.ui;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * Заголовок: LogFile
 * </p>
 * 
 * <p>
 * Описание: Упрощенная реализация логов, поддерживающих трассировку
 * </p>
 * 
 */
public class Log 
{
	// attributes
	private static TraceLog defaultLog = null;
	/**
	 * Both static logs are created lazily; getDefaultLog and getFallbackLog are not synchronized,
	 * so two first callers may each build a DefaultSignerWindow.
	 */
	private static TraceLog fallbackLog = null;
	protected static final String lineSeparator = System.getProperty("line.separator", "\n");
	private boolean enabled;
	private OutputStream stream;
	private int level = 2;

	// constructors
	public Log() { enabled = false; }
	public Log(OutputStream stream) 
	{ 
		setStream(stream); 
		enabled = false;
	}


	// static methods
	/**
	 * Закрывает поток лога
	 */
	public synchronized void close() {
		try {
			if (null == stream)
				return;

			stream.close();
		} catch (IOException e) {
			System.err.println("Log.close(): " + e.getMessage());
			e.printStackTrace(System.err);
		}
	}
	
	public synchronized void flush() {
		try {
			if (null == stream)
				return;
			stream.flush();
		} catch (IOException e) {
			System.err.println("Log.flush(): " + e.getMessage());
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Получает основной журнал для приложения
	 * 
	 * @return основной лог
	 */
	public static TraceLog getDefaultLog() 
	{
		if( defaultLog == null )
			defaultLog = new DefaultSignerWindow();
		return defaultLog;
	}
	/**
	 * Устанавливает основной журнал для приложения; заменяется только
	 * журнал по умолчанию
	 * 
	 * @param newLog
	 *            основной лог
	 * @return true, если журнал установлен
	 */
	public synchronized static boolean setDefaultLog(TraceLog newLog) 
	{
		// Only an unset log or the lazily created DefaultSignerWindow may be replaced; once a log
		// of any other type is installed, later calls return false.
		if( defaultLog != null && !(defaultLog instanceof DefaultSignerWindow))
			return false;
		defaultLog = newLog;
		return true;
	}
	/**
	 * Возвращает резервный лог
	 * 
	 * @return резервный лог
	 */
	public static TraceLog getFallbackLog() 
	{
		if( fallbackLog == null )
			fallbackLog = new DefaultSignerWindow();
		return fallbackLog;
	}
	/**
	 * Устанавливает, при необходимости замещает резервный лог
	 * 
	 * @param newLog
	 *            резервный лог
	 * @return true, если журнал установлен
	 */
	public synchronized static boolean setFallbackLog(TraceLog newLog) 
	{
		// Same rule as setDefaultLog: only an unset or default DefaultSignerWindow fallback can be
		// replaced.
		if( fallbackLog != null && !(fallbackLog instanceof DefaultSignerWindow))
			return false;
		fallbackLog = newLog;
		return true;
	}


	// accessors
	public int getLevel(){ return level;}
	public void setLevel(int level)
	{
		// Level 0 flushes pending output before the level changes.
		if(level == 0)
			flush();
		this.level = level;
	}

	public OutputStream getStream()
	{
		return stream;
	}

	public synchronized void setStream(OutputStream st)
	{
		// Replacing the stream closes the old one, so a caller must not keep using a stream it
		// handed over.
		if (stream != null)
			close();
		stream = st;
	}

	/**
	 * Записывает строку в поток частями по 16777216 символов
	 * 
	 * @throws IOException
	 */
	public synchronized void write( String s ) throws IOException 
	{
		// A null stream or null string writes nothing and raises no error.
		if (null == stream || null == s)
			return;

		// The count is in chars, not bytes; each chunk is encoded with the platform charset. With
		// a 40000000-char string the chunks are 0..16777216, 16777216..33554432 and the rest up to
		// 40000000.
		final int CYCLE_IN_BYTES = 16777216;
		int from = 0;
		int to = CYCLE_IN_BYTES;

		while (to < s.length()) {
			stream.write(s.substring(from, to).getBytes());
			from += CYCLE_IN_BYTES;
			to += CYCLE_IN_BYTES;
		}

		// Always writes the tail, so an empty string still makes one zero-length write.
		stream.write(s.substring(from, s.length()).getBytes());
	}
	public synchronized void write( int i ) throws IOException { write(String.valueOf(i)); }
	public synchronized void write( long l ) throws IOException { write(String.valueOf(l)); }
	// write with new line
	public synchronized void writeln( String s ) throws IOException { write(s); write(lineSeparator); }
	public synchronized void writeln( int i ) throws IOException { write(i); write(lineSeparator); }
	public synchronized void writeln( long l ) throws IOException { write(l); write(lineSeparator); }
	public synchronized void newLine() throws IOException 
	{
		write(lineSeparator);
	}

	public synchronized void setEnabled( boolean enable ) { enabled = enable; }
	public boolean isEnabled(){ return enabled; }


	// finalize
	protected void finalize()
	{
		try
		{
			// Errors during finalization are swallowed, since nothing can report them there.
			if (null == stream)
				return;

			stream.flush();
			stream.close();
		}
		catch(IOException ignore)
		{
		}
	}

	public static void main(String[] args) throws IOException 
	{
		TraceLog l = new TraceLog(new RollingFileOutputStream(new File("\\log")));
		l.info("TraceLog");
		l.close();
	}
}
