package com.melrinia.support;

import com.melrinia.security.gepard.Cipher;
import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.Mac;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class EncryptingOutputStream implements output stream
 * for encrypting data to be passed to the underlying output stream.
 * Encrypts data with the GOST cipher in OFB mode and
 * signs it with a MAC.
 * Encryption and hashing are performed on each written block (according
 * to BLOCK_SIZE).
 *
 */
class EncryptingOutputStream extends OutputStream
	implements CryptoEventSource
{
	// The underlying destination stream
	protected OutputStream out;
	protected byte[] buffer;
	protected int bufferedCount;
	protected int writePos;

	/**
	 * A block length must fit the two-byte header; 32764 is 0x7FFC.
	 */
	private static final int BLOCK_SIZE = 32764;

	private Cipher cipher;
	private Mac mac;
	private CryptoListener listener;

	/**
	 * Output stays null until setOutput is called, or the stream is built with one.
	 */
	protected EncryptingOutputStream()
	{
		// 2 bytes of block header and 4 bytes of MAC
		buffer = new byte[ BLOCK_SIZE + 6 ];

		resetBuffer();

		final CryptoFactory factory = CryptoFactory.getInstance();
		cipher = factory.getCipherOFB();
		mac = factory.getMacEngine();
	}

	protected EncryptingOutputStream( OutputStream out )
	{
		this();
		this.out = out;
	}

	/**
	 * Sets the underlying destination stream.
	 * It is meant to be able to reuse the same instance of the
	 * <code>EncryptingOutputStream</code> for more than one session.
	 * @param out <code>OutputStream</code>
	 */
	public void setOutput( OutputStream out )
	{
		this.out = out;
	}

	/**
	 * Sets the crypto event listener.
	 * @param l <code>CryptoListener</code>
	 */
	public void setListener( CryptoListener l )
	{
		listener = l;
	}

	/**
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public synchronized void write( int b )
		throws IOException
	{
		// A full buffer is sent before the byte is added, so a block never exceeds BLOCK_SIZE.
		if( BLOCK_SIZE - bufferedCount < 1 )
		{
			writeBlock();
		}

		buffer[ writePos++ ] = (byte)b;
		bufferedCount++;
	}

	/**
	 * @see java.io.OutputStream#write(byte[])
	 */
	@Override
	public void write( byte[] buf )
		throws IOException
	{
		write( buf, 0, buf.length );
	}

	/**
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	@Override
	public synchronized void write( byte[] buf, int ofs, int len )
		throws IOException
	{
		int bytesLeft = len;
		int startOfs = ofs;
		// Runs at least once, even for len 0, when it copies nothing. Example: with 32000 buffered
		// and len 1000, it copies 764, sends the block, then copies the remaining 236.
		do
		{
			int copied = Math.min( BLOCK_SIZE - bufferedCount, bytesLeft );
			System.arraycopy( buf, startOfs, buffer, writePos, copied );

			startOfs += copied;
			bytesLeft -= copied;

			writePos += copied;
			bufferedCount += copied;

			if( bufferedCount == BLOCK_SIZE )
			{
				writeBlock();
			}
		}
		while( bytesLeft > 0 );
	}

	/**
	 * Resets the buffer pointer.
	 */
	public synchronized void resetBuffer()
	{
		// Data starts at offset 2, leaving room for the length header that writeBlock fills in.
		writePos = 2;
		bufferedCount = 0;
	}

	/**
	 * Flushes the buffer and the underlying writer.
	 */
	@Override
	public void flush()
		throws IOException
	{
		// Any buffered data is sent as a block, so block boundaries also depend on when flush is
		// called.
		writeBlock();
	}

	/**
	 * Initializes the encryption cipher with the key.
	 * @param key <code>byte[]</code>
	 */
	public void setEncryptionKey( byte[] key )
	{
		notifyKey( key, KeyType.ENCRYPT_KEY );
		// The key must be set before the first block is written. Listeners see the key before the
		// cipher is initialised.
		cipher.init( 0, key, InitVector.DEFAULT );
	}

	/**
	 * Initializes the MAC engine with the key.
	 * @param key <code>byte[]</code>
	 */
	public void setHashKey( byte[] key )
	{
		notifyKey( key, KeyType.HASH_KEY );
		mac.init( key, InitVector.DEFAULT );
	}

	/**
	 * With nothing buffered, this only reports start, size 0 and end, and writes nothing.
	 */
	void writeBlock()
		throws IOException
	{
		notifyBlockStart();

		notifyBlockSize( bufferedCount );

		if( bufferedCount > 0 )
		{
			// a block containing a valid number of bytes
			final int blockSize = bufferedCount;

			// Write the block header to the open writer.
			buffer[ 0 ] = (byte)( ( blockSize >> 8 ) & 0xFF );
			// The header is big-endian: 300 bytes gives 0x01, 0x2C.
			buffer[ 1 ] = (byte)( blockSize & 0xFF );

			//hash sign the block
			mac.update( buffer, 0, 2 + blockSize );
			// The MAC covers the two header bytes and the plaintext, so it must be computed before
			// the in-place encryption below.
			final byte[] mac = this.mac.doFinal();

			notifyMac( mac );

			// Encryption starts at offset 2, so the header goes out in clear.
			notifyEncrypt( buffer, 2, blockSize );

			//encrypt the block
			cipher.crypt( buffer, 2, buffer, 2, blockSize );

			notifyCrypt( buffer, 2, blockSize );

			// Write the data block to the open stream.
			out.write( buffer, 0, 2 + blockSize );

			//write the mac signature to the open stream.
			out.write( mac, 0, 4 );
			// Each block on the stream is 2 header bytes, then the encrypted data, then the first
			// 4 MAC bytes.
			out.flush();

			resetBuffer();
		}

		notifyBlockEnd( true );
	}

	/**
	 * Writes out the content of the internal buffer,
	 */
	@Override
	public void close()
		throws IOException
	{
		// Flushes the last block but leaves the underlying stream open. Writing after close fails
		// because the buffer is gone.
		flush();
		buffer = null;
		cipher = null;
		mac = null;
	}

	private void notifyKey( byte[] key, KeyType keyType )
	{
		if( listener != null )
			listener.onKey( key, keyType );
	}

	private void notifyBlockStart()
	{
		if( listener != null )
			listener.onBlockStart();
	}

	private void notifyBlockEnd( boolean isFinal )
	{
		if( listener != null )
			listener.onBlockEnd( isFinal );
	}

	private void notifyBlockSize( int size )
	{
		if( listener != null )
			listener.onBlockSize( size );
	}

	private void notifyEncrypt( byte[] content, int ofs, int len )
	{
		if( listener != null )
			listener.onEncrypt( content, ofs, len );
	}

	private void notifyCrypt( byte[] content, int ofs, int len )
	{
		if( listener != null )
			listener.onCrypt( content, ofs, len );
	}

	private void notifyMac( byte[] mac )
	{
		if( listener != null )
			listener.onMac( mac );
	}
}
