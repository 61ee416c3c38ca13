package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

/**
 * Компрессор, накладываемый поверх выходного потока
 * 
 *
 */
public class DeflatingOutputStream extends SinkOutputStream
{
	private final XZOutputStream compressor;

	/**
	 * Конструктор
	 * @param stream выходной поток
	 * @throws IOException
	 */
	public DeflatingOutputStream(OutputStream stream) throws IOException
	{
		// Uses the default compression options.
		compressor = new XZOutputStream(stream, new LZMA2Options());
	}

	/**
	 * Конструктор
	 * @param stream выходной поток
	 * @param compressionLevel уровень компрессии
	 * @throws IOException
	 */
	public DeflatingOutputStream(OutputStream stream, int compressionLevel) throws IOException
	{
		compressor = new XZOutputStream(stream, new LZMA2Options(compressionLevel));
	}

	@Override
	public void write(int b) throws IOException
	{
		compressor.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		compressor.write(b, off, len);
	}

	@Override
	public void flush() throws IOException
	{
		// Flush and finish are passed straight through; finish ends the compressed data without
		// closing the underlying stream, as close does.
		compressor.flush();
	}

	/**
	 * Завершение записи всех данных в сжатом виде
	 */
	public void finish() throws IOException
	{
		compressor.finish();
	}

	@Override
	public void close() throws IOException
	{
		// All writes go to the compressor, which owns the wrapped stream.
		compressor.close();
	}
}
