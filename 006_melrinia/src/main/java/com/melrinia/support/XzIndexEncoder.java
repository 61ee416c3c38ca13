package com.melrinia.support;

public class XzIndexEncoder
	extends IndexEncoderBase
{
	/**
	 * Pairs are kept in the order added and written in that order, one record each.
	 */
	private final java.util.ArrayList entries = new java.util.ArrayList();	
	
	public XzIndexEncoder()
	{
		super( new IndexOverflowException( "XZ Stream or its Index has grown too big" ) );
	}
	
	/**
	 * Adds an entry to the Index Field. 
	 * @param unpadded
	 * @param uncompressed
	 * @throws IndexOverflowException
	 * @see com.melrinia.support.IndexEncoderBase#addEntry(long, long)
	 */
	@Override
	public void addEntry( long unpadded, long uncompressed ) 
		throws IndexOverflowException
	{
		// The base class checks first, so an overflow throws before the pair is stored.
		super.addEntry( unpadded, uncompressed );
		entries.add( new LongPair( unpadded, uncompressed ) );
	}
	
	/**
	 * Writes the Index field to the OutputStream. 
	 * @param out
	 * @throws java.io.IOException
	 */
	public void writeIndex( java.io.OutputStream out ) 
		throws java.io.IOException
	{
		// The CRC covers everything written through cs: the indicator, the count, the records and
		// the padding. The CRC bytes themselves go straight to out.
		final java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		final java.util.zip.CheckedOutputStream cs = new java.util.zip.CheckedOutputStream( 
			out, crc );
		
		cs.write( 0 ); //write Index Indicator
		
		VarIntEncoder.writeVli( cs, recordCount ); //write the number of records
		
		//write each record
		final java.util.Iterator iter = entries.iterator();
		while( iter.hasNext() )
		{
			final LongPair pair = (LongPair)iter.next();
			VarIntEncoder.writeVli( cs, pair.first ); //write the Unpadded size
			VarIntEncoder.writeVli( cs, pair.second ); //write the Uncompressed size
		}
		
		//write the Padding
		int padding = getPadding();
		// Zero bytes, as many as getPadding gives.
		while( padding > 0 )
		{
			cs.write( 0 );
			--padding;
		}
		
		//write the CRC-32 for all of the fields
		final long value = crc.getValue();
		// Little-endian: a CRC of 0x12345678 is written as 78 56 34 12.
		for (int i = 0; i < 4; ++i)
			out.write((byte)(value >>> (i * 8)));
	}
}
