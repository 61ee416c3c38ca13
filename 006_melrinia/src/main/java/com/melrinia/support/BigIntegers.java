package com.melrinia.support;

import java.math.BigInteger;

public final  class  BigIntegers { 
	
	public static final BigInteger ZERO = new BigInteger("0");
	
	public static final BigInteger ONE =  new BigInteger("1");
	
	public static final BigInteger TWO =  new BigInteger("2");

	private BigIntegers() {}


/**

* приводит массив байт к заданной длине: короткий массив
* дополняется нулями слева, у длинного отбрасываются
* начальные байты.
*/
public static byte[] padToLength(byte[] b, int length) { 
	// A negative length throws NegativeArraySizeException; null input throws NullPointerException.
	byte[] padded = new byte[length]; 
	System.arraycopy( 
	b, 
	(length - b.length) < 0 ? b.length - length : 0, 
	padded, 
	(length - b.length) < 0 ? 0 : (length - b.length), 
	(length - b.length) < 0 ? length : b.length); 
	return padded; 
	} 
}
