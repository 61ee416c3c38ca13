/*
 * Wraps a native Crypto-COM key context handle. The constructors either load the context from a
 * supplied master key, masks, KEK and optional random data, or generate a fresh one. Getters read
 * those parts back, and finalization frees the handle.
 */
package com.melrinia.security.ccom;

public class CComKeyContainer {
	private long context = 0L;

	public CComKeyContainer(byte[] mkey, byte[] masks, byte[] kek, byte[] rand){
		context = CryptoCom.PSE_CTX_new();
		
		CryptoCom.PSE_CTX_set_mkey(context,mkey);
		CryptoCom.PSE_CTX_set_masks(context,masks);
		CryptoCom.PSE_CTX_set_kek(context,kek);
		CryptoCom.PSE_CTX_set_rand(context,rand);
		
		// All parts must be set before this read, which builds the context from them.
		CryptoCom.PSE_CTX_read(context);
	}
	
	public CComKeyContainer(byte[] mkey, byte[] masks, byte[] kek){
		context = CryptoCom.PSE_CTX_new();
		
		CryptoCom.PSE_CTX_set_mkey(context,mkey);
		CryptoCom.PSE_CTX_set_masks(context,masks);
		CryptoCom.PSE_CTX_set_kek(context,kek);
		
		CryptoCom.PSE_CTX_read(context);
	}
	
	public CComKeyContainer(){
		context = CryptoCom.PSE_CTX_new();
		
		CryptoCom.PSE_CTX_generate(context);
	}
	
	/**
	 * Adopts an existing handle, and finalize will free it, so the caller must not free it again.
	 */
	CComKeyContainer(long context){
		this.context = context;
	}

	@Override
	protected void finalize(){
		CryptoCom.getInstance().PSE_CTX_free(context);
	}
	
	public byte[] getMasterKey(){
		return CryptoCom.PSE_CTX_get_mkey(context);
	}
	
	public byte[] getMasks(){
		return CryptoCom.PSE_CTX_get_masks(context);
	}
	
	public byte[] getKEK(){
		return CryptoCom.PSE_CTX_get_kek(context);
	}

	public byte[] getRand(){
		return CryptoCom.PSE_CTX_get_rand(context);
	}
	
	public long getContext(){
		return this.context;
	}
}
