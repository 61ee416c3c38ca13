/*
 * GOST cipher in ECB setup that hands all work to a native context from CryptoCom. The constructor
 * resolves the parameter-set id from the SBox and allocates the context, init sets direction and
 * key, transform pushes data through, and finalize releases the context.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;

final class GostEcbCipher extends GostCipherMode {
	
	private int paramSet;
	
	private long nativeContext = 0;
	
	public GostEcbCipher(SBox sBox) {
		this.paramSet = GostParamIds.getParamId(sBox);

        // The handle is owned by this object and freed only in finalize.
        this.nativeContext = CryptoCom.GOSTE_new();
	}
	
	public void init(int mode, byte[] key) {
		// mode 0 maps to native direction 1, mode 1 to native direction 0
		int realMode;
		// The mode is checked before the key, so a bad mode throws even with a valid key; with a
		// valid mode, a null key throws NullPointerException at the length check.
		switch (mode) {
		    case 0:
		    	realMode = 1;
		    	break;
		    	
		    case 1:
		    	realMode = 0;
		    	break;
	
		    default:
		    	throw new IllegalArgumentException("invalid mode: " + mode);
		}

		// ECB ключ длиной 32 байта
		if (key.length != 32 )
			throw new IllegalArgumentException( "invalid key length: " + key.length);
		
		
		// Native setup 0 is used with a null IV, since this setup takes none.
		CryptoCom.GOSTE_init(nativeContext, 0, realMode, key, null, paramSet);
	}
	
	@Override
	public void init(int mode, byte[] key, byte[] iv) {
		// The IV is ignored; this setup needs only the key.
		init( mode, key );
	}
	
	@Override
	public void transform(byte[] source, int offset, byte[] dest, int destOffset, int length) {

		// Bytes go straight to the native context, which keeps the state set by init.
		CryptoCom.GOSTE_update( nativeContext, source, offset, dest, destOffset, length );
		
	}

    @Override
    protected void finalize() {

        CryptoCom.GOSTE_free( nativeContext );

    }



	
}
