package com.melrinia.security;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.gost.ByteUtils;

class OfbStreamCipher
{
    /**
     * Init with cipher settings
     * @param settings cipher settings
     */
    public OfbStreamCipher(GOST28147CipherParams settings)
    {
        cipher = new BlockCipherCore(settings);
    }
    /**
     * Init cipher with some data
     * @param key cipher key
     * @param sync sinchro array -- 8 bytes
     */
    public void init(byte [] key, byte [] sync)
    {
        if (sync.length != 8)
            throw new IllegalArgumentException("invalid sync length: " + sync.length);
        
        // The 8-byte sync is read as two little-endian ints: bytes 0..3 go to counter[0], bytes
        // 4..7 to counter[1].
        for (int i = 0; i<2; ++i) counter[i] = ByteUtils.readIntLE(sync, i  << 2);
        
        cipher.setKey(0, key);
        // Setting the position to 8 makes the first processed byte generate a fresh block from the
        // new counter.
        keystreamPos = 8;
        
        initialized = true;
    }
    /**
     * Init cipher with some data; the index is ignored
     * @param index ignored
     * @param key cipher key
     * @param sync sinchro array -- 8 bytes
     */
    public void initWithIndex(int index, byte [] key, byte [] sync)
    {
        init(key, sync);
    }
    /**
     * Encrypt/decrypt input array
     * @param input input array
     * @return result array
     */
    public byte [] process(byte [] input) 
    {
        return processRange(input, 0, input.length);
    }
    /**
     * Encrypt/decrypt range from input array 
     * @param input input array
     * @param start start position
     * @param len length of data to process
     * @return result array
     */
    public byte [] processRange(byte [] input, int start, int len) 
    {
        byte [] result = new byte [len];
        processInto(input, start, result, 0, len);
        return result;
    }
    /**
     * Encrypt/decrypt range from input array into given buffer
     * @param input input array
     * @param inputStart start position in input array
     * @param output output array
     * @param outputStart start position in output array
     * @param len length of data to process
     */
    public void processInto(byte [] input, int inputStart, byte [] output, int outputStart, int len) 
    {
        // Processing before init is rejected, because the counter and key would be unset.
        if (!initialized)
            throw new IllegalStateException("not initialized");

        int inputCounter = inputStart;
        int outputCounter = outputStart;
        for (int i = 0; i<len; ++i)
        {
            // A new 8-byte keystream block is made only when the previous one is used up, so calls
            // of any length share one continuous stream.
            if (keystreamPos == 8)
            {
                // Each word steps on its own, with no carry between them; the low word wraps mod
                // 2^32, e.g. 0xFFFFFFFF plus 0x01010101 gives 0x01010100, while the high word adds
                // mod 2^32-1, so its own overflow carry is added back in.
                counter[0] += counterStepLo;
                counter[1] += counterStepHi;
                if (Integer.compareUnsigned(counter[1], counterStepHi) < 0)
                    counter[1]++;
                // The high word never rests at 0xFFFFFFFF: when the step lands on it, it is pulled
                // back to 0xFFFFFFFE, so the next step adds from there.
                if (counter[1] == 0xFFFFFFFF)
                    counter[1]--;
                
                cipher.cryptRound(counter, keystreamWords);
                ByteUtils.writeIntLE(keystreamWords[0], keystreamBytes, 0);
                ByteUtils.writeIntLE(keystreamWords[1], keystreamBytes, 4);

                keystreamPos = 0;
            }
            // XOR with the keystream, so the same call both encrypts and decrypts when the key and
            // sync match.
            output[outputCounter] = (byte)(input[inputCounter] ^ keystreamBytes[keystreamPos++]);
            ++inputCounter;
            ++outputCounter;
        }
    }
    
    private final int counterStepHi = 0x01010104;
    private final int counterStepLo = 0x01010101;

    private BlockCipherCore cipher;
    private int [] counter = new int [2];
    private int [] keystreamWords = new int [2];
    private byte [] keystreamBytes = new byte [8];
    private int keystreamPos = 8;
    private boolean initialized = false;
}
