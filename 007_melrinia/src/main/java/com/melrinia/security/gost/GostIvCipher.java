/*
 * GOST cipher that takes a key and an 8-byte IV and hands all work to a native context from
 * CryptoCom. The constructor resolves the parameter-set id from the SBox and allocates the
 * context, init sets direction, key and IV, transform pushes data through, and finalize releases
 * the context.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;

final class GostIvCipher extends GostCipherMode {
	
    private int paramSet;

    private long nativeContext = 0;

	public GostIvCipher(SBox sBox ) {
		this.paramSet = GostParamIds.getParamId(sBox);

        this.nativeContext = CryptoCom.GOSTE_new();
	}

	@Override
	public void init(int mode, byte[] key, byte[] iv) {
		// mode 0 maps to native direction 1, mode 1 to native direction 0
		int realMode;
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

		// The IV is checked before the key, so with both wrong the message names the sync length.
		if (iv.length != 8)
			throw new IllegalArgumentException("invalid sync length: " + iv.length);

        if (key.length != 32)
			throw new IllegalArgumentException( "invalid key length: " + key.length);


		// Native setup 2 is the one given the IV; the ECB class passes 0 and no IV.
		CryptoCom.GOSTE_init(nativeContext, 2, realMode, key, iv, paramSet );
	}
	
	@Override
	public void transform(byte[] source, int offset, byte[] dest, int destOffset, int length) {
        CryptoCom.GOSTE_update( nativeContext, source, offset, dest, destOffset, length );
	}


    @Override
    protected void finalize() {
        // Releases the native context allocated in the constructor.
        CryptoCom.GOSTE_free( nativeContext );
    }
	
}
