package com.melrinia.util;

/**
 * Callback that consumes a slice of a byte array and returns an int result.
 */
public interface ByteProcessor
{
	/**
	 * Process the contents of the given byte array
	 * 
	 * @param buffer the byte array to process
	 * @param offset the starting position of the data
	 * @param length the length of data available
	 * @return the processing result
	 */
	int process(byte[] buffer, int offset, int length);
}
