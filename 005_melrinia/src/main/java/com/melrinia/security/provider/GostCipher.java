package com.melrinia.security.provider;

public abstract class GostCipher {
    public static final int ENCRYPT = 0;
    public static final int DECRYPT = 1;

    protected CryptoProvider provider;

    protected GostCipher(CryptoProvider provider){
        if (provider == null){
            throw new IllegalArgumentException("null");
        }
        this.provider = provider;
    }
    public CryptoProvider getProvider(){
        return provider;
    }
    public abstract void init(int cryptFlag, byte[] keyData, byte[] iv);
    /**
     * Processes the whole array; a null array throws NullPointerException.
     */
    public byte[] crypt(byte[] data){
        return crypt(data, 0, data.length);        
    }
    /**
     * Returns a new array of exactly len bytes; offs and len must lie within data.
     */
    public byte[] crypt(byte[] data, int offs, int len) {
        byte[] result = new byte[len];
        crypt(data, offs, result, 0, len);
        return result;
    }

    /**
     * Implementations must write len bytes into dst starting at dstOffs.
     */
    public abstract void crypt(byte[] data, int offs, byte[] dst, int dstOffs, int len);
}
