/*
 * Implements the MD5 compression and output on top of BlockDigest's hooks. processBlock packs four
 * bytes little-endian into the next of sixteen message words and compresses once all sixteen are
 * filled. processLength puts the 64-bit length into the last two words. doFinal calls the base
 * padAndFinish, writes the four state words little-endian and resets. The state and word buffer
 * persist across calls until reset or doFinal.
 */
package com.melrinia.security.core;

public final class MD5Digest
  extends BlockDigest
{
  public static final int DIGEST_LENGTH = 16;
  /**
   * Four chaining words; reset loads the starting values and each compression adds its result into
   * them.
   */
  private int[] state;
  private int[] words;
  /**
   * Next free slot in words, from 0 to 15; reaching 16 triggers compression, which rewinds it to
   * 0.
   */
  private int wordIndex;
  
  public MD5Digest()
  {
    state = new int[4];
    words = new int[16];
  }
  
  @Override
  public final void reset()
  {
    super.reset();
    // The fixed starting chaining values; clearing the words afterwards also rewinds wordIndex to
    // 0.
    state[0] = 1732584193;
    state[1] = -271733879;
    state[2] = -1732584194;
    state[3] = 271733878;
    clearWords();
  }
  
  @Override
  protected final void processBlock(byte[] b, int offset)
  {
    // Assembles one 32-bit word little-endian, so the byte at offset becomes the low byte; e.g.
    // bytes 01 02 03 04 give 0x04030201.
    words[wordIndex] = ((b[(offset + 3)] & 0xFF) << 24);
    words[wordIndex] |= (b[(offset + 2)] & 0xFF) << 16;
    words[wordIndex] |= (b[(offset + 1)] & 0xFF) << 8;
    words[wordIndex] |= b[offset] & 0xFF;
    wordIndex += 1;
    // A full 16-word block triggers compression, which also clears the buffer for the next block.
    if (wordIndex == 16) {
      processFinal();
    }
  }
  
  @Override
  protected final void processFinal()
  {
    // Works on copies of the state so the final additions can feed the old values forward; all
    // arithmetic wraps modulo 2^32 through int overflow.
    int a = state[0];int b = state[1];int c = state[2];int d = state[3];
    // First 16 steps use choose and take words in order 0 to 15 with rotations 7, 12, 17, 22; each
    // step updates one register in the cycle a, d, c, b and adds the register before it.
    a = rotateLeft(a + choose(b, c, d) + words[0] - 680876936, 7) + b;
    d = rotateLeft(d + choose(a, b, c) + words[1] - 389564586, 12) + a;
    c = rotateLeft(c + choose(d, a, b) + words[2] + 606105819, 17) + d;
    b = rotateLeft(b + choose(c, d, a) + words[3] - 1044525330, 22) + c;
    
    a = rotateLeft(a + choose(b, c, d) + words[4] - 176418897, 7) + b;
    d = rotateLeft(d + choose(a, b, c) + words[5] + 1200080426, 12) + a;
    c = rotateLeft(c + choose(d, a, b) + words[6] - 1473231341, 17) + d;
    b = rotateLeft(b + choose(c, d, a) + words[7] - 45705983, 22) + c;
    
    a = rotateLeft(a + choose(b, c, d) + words[8] + 1770035416, 7) + b;
    d = rotateLeft(d + choose(a, b, c) + words[9] - 1958414417, 12) + a;
    c = rotateLeft(c + choose(d, a, b) + words[10] - 42063, 17) + d;
    b = rotateLeft(b + choose(c, d, a) + words[11] - 1990404162, 22) + c;
    
    a = rotateLeft(a + choose(b, c, d) + words[12] + 1804603682, 7) + b;
    d = rotateLeft(d + choose(a, b, c) + words[13] - 40341101, 12) + a;
    c = rotateLeft(c + choose(d, a, b) + words[14] - 1502002290, 17) + d;
    b = rotateLeft(b + choose(c, d, a) + words[15] + 1236535329, 22) + c;
    
    // Second 16 steps use majority and take word (1 + 5i) mod 16 for step i, giving 1, 6, 11, 0
    // and so on, with rotations 5, 9, 14, 20.
    a = rotateLeft(a + majority(b, c, d) + words[1] - 165796510, 5) + b;
    d = rotateLeft(d + majority(a, b, c) + words[6] - 1069501632, 9) + a;
    c = rotateLeft(c + majority(d, a, b) + words[11] + 643717713, 14) + d;
    b = rotateLeft(b + majority(c, d, a) + words[0] - 373897302, 20) + c;
    
    a = rotateLeft(a + majority(b, c, d) + words[5] - 701558691, 5) + b;
    d = rotateLeft(d + majority(a, b, c) + words[10] + 38016083, 9) + a;
    c = rotateLeft(c + majority(d, a, b) + words[15] - 660478335, 14) + d;
    b = rotateLeft(b + majority(c, d, a) + words[4] - 405537848, 20) + c;
    
    a = rotateLeft(a + majority(b, c, d) + words[9] + 568446438, 5) + b;
    d = rotateLeft(d + majority(a, b, c) + words[14] - 1019803690, 9) + a;
    c = rotateLeft(c + majority(d, a, b) + words[3] - 187363961, 14) + d;
    b = rotateLeft(b + majority(c, d, a) + words[8] + 1163531501, 20) + c;
    
    a = rotateLeft(a + majority(b, c, d) + words[13] - 1444681467, 5) + b;
    d = rotateLeft(d + majority(a, b, c) + words[2] - 51403784, 9) + a;
    c = rotateLeft(c + majority(d, a, b) + words[7] + 1735328473, 14) + d;
    b = rotateLeft(b + majority(c, d, a) + words[12] - 1926607734, 20) + c;
    
    // Third 16 steps use the three-way XOR and take word (5 + 3i) mod 16, giving 5, 8, 11, 14 and
    // so on, with rotations 4, 11, 16, 23.
    a = rotateLeft(a + (b ^ c ^ d) + words[5] - 378558, 4) + b;
    d = rotateLeft(d + (a ^ b ^ c) + words[8] - 2022574463, 11) + a;
    c = rotateLeft(c + (d ^ a ^ b) + words[11] + 1839030562, 16) + d;
    b = rotateLeft(b + (c ^ d ^ a) + words[14] - 35309556, 23) + c;
    
    a = rotateLeft(a + (b ^ c ^ d) + words[1] - 1530992060, 4) + b;
    d = rotateLeft(d + (a ^ b ^ c) + words[4] + 1272893353, 11) + a;
    c = rotateLeft(c + (d ^ a ^ b) + words[7] - 155497632, 16) + d;
    b = rotateLeft(b + (c ^ d ^ a) + words[10] - 1094730640, 23) + c;
    
    a = rotateLeft(a + (b ^ c ^ d) + words[13] + 681279174, 4) + b;
    d = rotateLeft(d + (a ^ b ^ c) + words[0] - 358537222, 11) + a;
    c = rotateLeft(c + (d ^ a ^ b) + words[3] - 722521979, 16) + d;
    b = rotateLeft(b + (c ^ d ^ a) + words[6] + 76029189, 23) + c;
    
    a = rotateLeft(a + (b ^ c ^ d) + words[9] - 640364487, 4) + b;
    d = rotateLeft(d + (a ^ b ^ c) + words[12] - 421815835, 11) + a;
    c = rotateLeft(c + (d ^ a ^ b) + words[15] + 530742520, 16) + d;
    b = rotateLeft(b + (c ^ d ^ a) + words[2] - 995338651, 23) + c;
    
    // Last 16 steps compute c ^ (b | ~d), where XOR with 0xFFFFFFFF is bitwise NOT, and take word
    // 7i mod 16, giving 0, 7, 14, 5 and so on, with rotations 6, 10, 15, 21.
    a = rotateLeft(a + (c ^ (b | (d ^ 0xFFFFFFFF))) + words[0] - 198630844, 6) + b;
    d = rotateLeft(d + (b ^ (a | (c ^ 0xFFFFFFFF))) + words[7] + 1126891415, 10) + a;
    c = rotateLeft(c + (a ^ (d | (b ^ 0xFFFFFFFF))) + 
      words[14] - 1416354905, 15) + d;
    b = rotateLeft(b + (d ^ (c | (a ^ 0xFFFFFFFF))) + words[5] - 57434055, 21) + c;
    
    a = rotateLeft(a + (c ^ (b | (d ^ 0xFFFFFFFF))) + 
      words[12] + 1700485571, 6) + b;
    d = rotateLeft(d + (b ^ (a | (c ^ 0xFFFFFFFF))) + 
      words[3] - 1894986606, 10) + a;
    c = rotateLeft(c + (a ^ (d | (b ^ 0xFFFFFFFF))) + 
      words[10] - 1051523, 15) + d;
    b = rotateLeft(b + (d ^ (c | (a ^ 0xFFFFFFFF))) + 
      words[1] - 2054922799, 21) + c;
    
    a = rotateLeft(a + (c ^ (b | (d ^ 0xFFFFFFFF))) + 
      words[8] + 1873313359, 6) + b;
    d = rotateLeft(d + (b ^ (a | (c ^ 0xFFFFFFFF))) + 
      words[15] - 30611744, 10) + a;
    c = rotateLeft(c + (a ^ (d | (b ^ 0xFFFFFFFF))) + 
      words[6] - 1560198380, 15) + d;
    b = rotateLeft(b + (d ^ (c | (a ^ 0xFFFFFFFF))) + 
      words[13] + 1309151649, 21) + c;
    
    a = rotateLeft(a + (c ^ (b | (d ^ 0xFFFFFFFF))) + 
      words[4] - 145523070, 6) + b;
    d = rotateLeft(d + (b ^ (a | (c ^ 0xFFFFFFFF))) + 
      words[11] - 1120210379, 10) + a;
    c = rotateLeft(c + (a ^ (d | (b ^ 0xFFFFFFFF))) + 
      words[2] + 718787259, 15) + d;
    b = rotateLeft(b + (d ^ (c | (a ^ 0xFFFFFFFF))) + 
      words[9] - 343485551, 21) + c;
    
    // Adds the compressed values into the chaining state, then clears the words so the next block
    // starts at slot 0 with zeros.
    state[0] += a;
    state[1] += b;
    state[2] += c;
    state[3] += d;
    clearWords();
  }
  
  @Override
  protected final void processLength(long l)
  {
    // The length needs slots 14 and 15 free; if slot 14 is already filled (wordIndex 15), the
    // current block is compressed first and the length goes into a fresh zeroed block.
    if (wordIndex > 14) {
      processFinal();
    }
    // Low 32 bits of l go in word 14 and high 32 bits in word 15; this method does not run the
    // compression itself.
    words[14] = ((int)l);
    words[15] = ((int)(l >>> 32));
  }
  
  public final void doFinal(byte[] out, int outOff)
  {
    if (!isInitialized()) {
      throw new IllegalStateException("digest was not initialized");
    }
    // The output needs 16 bytes starting at outOff; e.g. outOff 4 requires an array of at least 20
    // bytes.
    if (out.length < outOff + DIGEST_LENGTH) {
      throw new IllegalArgumentException("invalid mode specified");
    }
    padAndFinish();
    
    // Writes each state word little-endian at outOff + 4i, so 0x01020304 in state[0] becomes bytes
    // 04 03 02 01; the loop direction does not change the result.
    for (int i = 3; i >= 0; i--)
    {
      out[(outOff + (i << 2) + 3)] = ((byte)(state[i] >> 24));
      out[(outOff + (i << 2) + 2)] = ((byte)(state[i] >>> 16));
      out[(outOff + (i << 2) + 1)] = ((byte)(state[i] >>> 8));
      out[(outOff + (i << 2))] = ((byte)state[i]);
    }
    // Resetting after output leaves the instance ready for a new message.
    reset();
  }
  
  public final int getDigestSize()
  {
    return DIGEST_LENGTH;
  }
  
  private void clearWords()
  {
    // Zeroing every slot means any slot not written before the next compression contributes zero.
    wordIndex = 0;
    for (int i = 0; i < words.length; i++) {
      words[i] = 0;
    }
  }
  
  private static int rotateLeft(int word, int shiftBits)
  {
    // Valid for shiftBits 1 to 31, the range used here; the unsigned shift brings the high bits
    // back in at the bottom.
    return word << shiftBits | word >>> 32 - shiftBits;
  }
  
  private static int choose(int x, int y, int z)
  {
    // Takes bits of y where x is 1 and bits of z where x is 0.
    return x & y | (x ^ 0xFFFFFFFF) & z;
  }
  
  private static int majority(int x, int y, int z)
  {
    // Takes bits of x where z is 1 and bits of y where z is 0; the rounds pass the third register
    // as z.
    return x & z | y & (z ^ 0xFFFFFFFF);
  }
}
