/*
 * Computes a 32-byte hash over the bytes passed to write, starting from a 32-byte value given to
 * setSync. write packs bytes little-endian into an eight-word block. Once a full 256-bit block is
 * followed by one more byte, compress runs transform on the chaining words held in checksum, adds
 * 256 to the bit counter stateH, and adds the block to the running sum stateN. transform keys four
 * cipher stages from the chaining words and one input (mixRound), encrypts the chaining words with
 * them (applyKeyStages), and folds all three into new chaining words (linearTransform). readInto
 * folds in the last partial block, the length and the sum, writes the result, and resets; setSync
 * must come first, and its value is reused for later messages.
 */
package com.melrinia.ui;

public final class GostDigest implements ByteStorage {

   public static final int DIGEST_SIZE = 32;
   public static final int BLOCK_SIZE = 32;
   /**
    * Added to stateH for each compressed block: 256 in the lowest word, which is the bit count of
    * a full 32-byte block, with the higher words zero.
    */
   private static final int[] LENGTH_BLOCK = new int[]{256, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Shared source of zeros for clearing the eight-word arrays with System.arraycopy; it is only
    * ever read.
    */
   private static final int[] ZERO_BLOCK = new int[8];
   private static final long UNSIGNED_INT_MASK = 4294967295L;
   /**
    * Tables from the SBox given to the constructor, passed to each stage's processBlock call.
    */
   private final int[][] roundKeys;
   /**
    * Starting words from setSync; resetState copies them into checksum, so each new message begins
    * from the same value.
    */
   private final int[] sync = new int[8];
   /**
    * Current input block, holding 32 bytes packed little-endian into eight words; it must be
    * zeroed before refilling because write ORs bytes into it.
    */
   private final int[] block = new int[8];
   /**
    * Number of bits held in block, from 0 to 256, advancing by 8 per byte.
    */
   private int bufferPos;
   /**
    * Despite the name, this is the chaining value: the first argument of every transform call and
    * the source of the output bytes.
    */
   private final int[] checksum = new int[8];
   /**
    * Scratch words: applyKeyStages returns this array as its result, and readInto uses it briefly
    * to hold the final bit count.
    */
   private final int[] keyWords = new int[8];
   /**
    * One reusable pair carried into and out of each stage's processBlock call.
    */
   private final IntPairCodec workPair = new IntPairCodec();
   /**
    * Sum modulo 2^256 of all blocks, including the zero-padded last one.
    */
   private final int[] stateN = new int[8];
   /**
    * Message length in bits modulo 2^256: 256 per compressed block, plus bufferPos at the end.
    */
   private final int[] stateH = new int[8];
   /**
    * Four stages, each keyed by mixRound and each encrypting one pair of chaining words in
    * applyKeyStages.
    */
   private TwofishCipher sboxStage1 = new TwofishCipher();
   private TwofishCipher sboxStage2 = new TwofishCipher();
   private TwofishCipher sboxStage3 = new TwofishCipher();
   private TwofishCipher sboxStage4 = new TwofishCipher();
   /**
    * False until the first setSync; write, readBytes and readInto throw IllegalStateException
    * while it is false.
    */
   private boolean initialized = false;


   /**
    * Only takes the tables; the digest cannot be used until setSync is called.
    */
   public GostDigest(SBox sbox) {
      this.roundKeys = sbox.getTables();
   }

   /**
    * Takes exactly 32 bytes, read as eight ints at offsets 0, 4, ..., 28 into sync, then discards
    * any buffered input and partial state. Any other length throws before sync or state is
    * touched.
    */
   public void setSync(byte[] syncBytes) {
      if(syncBytes.length != 32) {
         throw new IllegalArgumentException("sync must be 32 byte long");
      } else {
         for(int i = 0; i < 32; i += 4) {
            this.sync[i >>> 2] = ByteCodec2.readIntLittleEndian(syncBytes, i);
         }
         this.resetState();
         this.initialized = true;
      }
   }

   /**
    * Clears the buffer, both sums, the scratch words and the stage key state, then reloads the
    * chaining value from sync. sync and the initialized flag are kept, so after a digest is read
    * the next message starts from the same sync.
    */
   private void resetState() {
      this.bufferPos = 0;
      System.arraycopy(ZERO_BLOCK, 0, this.block, 0, 8);
      System.arraycopy(ZERO_BLOCK, 0, this.stateN, 0, 8);
      System.arraycopy(ZERO_BLOCK, 0, this.stateH, 0, 8);
      System.arraycopy(ZERO_BLOCK, 0, this.keyWords, 0, 8);
      this.sboxStage1.resetKeyState();
      this.sboxStage2.resetKeyState();
      this.sboxStage3.resetKeyState();
      this.sboxStage4.resetKeyState();
      System.arraycopy(this.sync, 0, this.checksum, 0, 8);
   }

   /**
    * Consumes length bytes starting at offset. A full block is compressed lazily, only when one
    * more byte arrives, so writing exactly 32 bytes leaves bufferPos at 256 and readInto handles
    * that block instead.
    */
   public void write(byte[] input, int offset, int length) {
      if(!this.initialized) {
         throw new IllegalStateException("digest was not initialized");
      } else {
         for(int k = 0; k < length; ++k) {
            if(this.bufferPos == 256) {
               this.compress();
               // Zeroing is needed because the next bytes are ORed into place.
               System.arraycopy(ZERO_BLOCK, 0, this.block, 0, 8);
               this.bufferPos = 0;
            }

            // Byte k of the block lands in word k/4 at bit offset 8*(k%4); for example, with
            // bufferPos 40 the byte goes to bits 8-15 of block[1]. The & 255 stops negative bytes
            // from sign-extending over the higher bits.
            this.block[this.bufferPos >>> 5] |= (input[offset++] & 255) << (this.bufferPos & 31);
            this.bufferPos += 8;
         }

      }
   }

   /**
    * transform runs first because it reads block before the sums change; the two additions then
    * record 256 more bits and add the block to the running sum.
    */
   private void compress() {
      this.transform(this.checksum, this.block);
      addModular(this.stateH, LENGTH_BLOCK);
      addModular(this.stateN, this.block);
   }

   /**
    * Replaces first in place using second. mixRound and applyKeyStages must both see the old
    * first, so linearTransform, which overwrites it, runs last. Its third argument is the shared
    * keyWords array.
    */
   void transform(int[] first, int[] second) {
      mixRound(first, second);
      int[] currentFirst = this.applyKeyStages(first);
      linearTransform(first, second, currentFirst);
   }

   /**
    * Encrypts key words 0-1, 2-3, 4-5 and 6-7 with stages one to four, each in place through
    * workPair, and stores the results in keyWords. The stage keys come from the preceding mixRound
    * call, so calling this alone uses stale keys. The returned array is overwritten by the next
    * call.
    */
   int[] applyKeyStages(int[] key) {
      this.workPair.setFirst(key[0]);
      this.workPair.setSecond(key[1]);
      this.sboxStage1.processBlock(this.roundKeys, this.workPair, this.workPair, false);
      this.keyWords[0] = this.workPair.getFirst();
      this.keyWords[1] = this.workPair.getSecond();
      this.workPair.setFirst(key[2]);
      this.workPair.setSecond(key[3]);
      this.sboxStage2.processBlock(this.roundKeys, this.workPair, this.workPair, false);
      this.keyWords[2] = this.workPair.getFirst();
      this.keyWords[3] = this.workPair.getSecond();
      this.workPair.setFirst(key[4]);
      this.workPair.setSecond(key[5]);
      this.sboxStage3.processBlock(this.roundKeys, this.workPair, this.workPair, false);
      this.keyWords[4] = this.workPair.getFirst();
      this.keyWords[5] = this.workPair.getSecond();
      this.workPair.setFirst(key[6]);
      this.workPair.setSecond(key[7]);
      this.sboxStage4.processBlock(this.roundKeys, this.workPair, this.workPair, false);
      this.keyWords[6] = this.workPair.getFirst();
      this.keyWords[7] = this.workPair.getSecond();
      return this.keyWords;
   }

   // Fills the key words of the four cipher stages from the bytes of first and second.
   void mixRound(int[] first, int[] second) {
      // Splits each word of both arrays into bytes: suffix _0 is bits 0-7 and _3 is bits 24-31.
      int f0 = first[0];
      int f0_1 = f0 >>> 8 & 255;
      int f0_2 = f0 >>> 16 & 255;
      int f0_3 = f0 >>> 24;
      int f0_0 = f0 & 255;
      int f1 = first[1];
      int f1_1 = f1 >>> 8 & 255;
      int f1_2 = f1 >>> 16 & 255;
      int f1_3 = f1 >>> 24;
      int f1_0 = f1 & 255;
      int f2 = first[2];
      int f2_1 = f2 >>> 8 & 255;
      int f2_2 = f2 >>> 16 & 255;
      int f2_3 = f2 >>> 24;
      int f2_0 = f2 & 255;
      int f3 = first[3];
      int f3_1 = f3 >>> 8 & 255;
      int f3_2 = f3 >>> 16 & 255;
      int f3_3 = f3 >>> 24;
      int f3_0 = f3 & 255;
      int f4 = first[4];
      int f4_1 = f4 >>> 8 & 255;
      int f4_2 = f4 >>> 16 & 255;
      int f4_3 = f4 >>> 24;
      int f4_0 = f4 & 255;
      int f5 = first[5];
      int f5_1 = f5 >>> 8 & 255;
      int f5_2 = f5 >>> 16 & 255;
      int f5_3 = f5 >>> 24;
      int f5_0 = f5 & 255;
      int f6 = first[6];
      int f6_1 = f6 >>> 8 & 255;
      int f6_2 = f6 >>> 16 & 255;
      int f6_3 = f6 >>> 24;
      int f6_0 = f6 & 255;
      int f7 = first[7];
      int f7_1 = f7 >>> 8 & 255;
      int f7_2 = f7 >>> 16 & 255;
      int f7_3 = f7 >>> 24;
      int f7_0 = f7 & 255;
      int s0 = second[0];
      int s0_1 = s0 >>> 8 & 255;
      int s0_2 = s0 >>> 16 & 255;
      int s0_3 = s0 >>> 24;
      int s0_0 = s0 & 255;
      int s1 = second[1];
      int s1_1 = s1 >>> 8 & 255;
      int s1_2 = s1 >>> 16 & 255;
      int s1_3 = s1 >>> 24;
      int s1_0 = s1 & 255;
      int s2 = second[2];
      int s2_1 = s2 >>> 8 & 255;
      int s2_2 = s2 >>> 16 & 255;
      int s2_3 = s2 >>> 24;
      int s2_0 = s2 & 255;
      int s3 = second[3];
      int s3_1 = s3 >>> 8 & 255;
      int s3_2 = s3 >>> 16 & 255;
      int s3_3 = s3 >>> 24;
      int s3_0 = s3 & 255;
      int s4 = second[4];
      int s4_1 = s4 >>> 8 & 255;
      int s4_2 = s4 >>> 16 & 255;
      int s4_3 = s4 >>> 24;
      int s4_0 = s4 & 255;
      int s5 = second[5];
      int s5_1 = s5 >>> 8 & 255;
      int s5_2 = s5 >>> 16 & 255;
      int s5_3 = s5 >>> 24;
      int s5_0 = s5 & 255;
      int s6 = second[6];
      int s6_1 = s6 >>> 8 & 255;
      int s6_2 = s6 >>> 16 & 255;
      int s6_3 = s6 >>> 24;
      int s6_0 = s6 & 255;
      int s7 = second[7];
      int s7_1 = s7 >>> 8 & 255;
      int s7_2 = s7 >>> 16 & 255;
      int s7_3 = s7 >>> 24;
      int s7_0 = s7 & 255;
      // Stage one's key words are plain XORs of first and second, regrouped by byte. Word j (for j
      // below 4) gathers byte j of XORed words 0, 2, 4 and 6, and words 4-7 do the same for words
      // 1, 3, 5 and 7. For example, keyWord0's low byte is the low byte of first[0] ^ second[0].
      this.sboxStage1.setKeyWord0(f0_0 ^ s0_0 | (f2_0 ^ s2_0) << 8 | (f4_0 ^ s4_0) << 16 | (f6_0 ^ s6_0) << 24);
      this.sboxStage1.setKeyWord1(f0_1 ^ s0_1 | (f2_1 ^ s2_1) << 8 | (f4_1 ^ s4_1) << 16 | (f6_1 ^ s6_1) << 24);
      this.sboxStage1.setKeyWord2(f0_2 ^ s0_2 | (f2_2 ^ s2_2) << 8 | (f4_2 ^ s4_2) << 16 | (f6_2 ^ s6_2) << 24);
      this.sboxStage1.setKeyWord3(f0_3 ^ s0_3 | (f2_3 ^ s2_3) << 8 | (f4_3 ^ s4_3) << 16 | (f6_3 ^ s6_3) << 24);
      this.sboxStage1.setKeyWord4(f1_0 ^ s1_0 | (f3_0 ^ s3_0) << 8 | (f5_0 ^ s5_0) << 16 | (f7_0 ^ s7_0) << 24);
      this.sboxStage1.setKeyWord5(f1_1 ^ s1_1 | (f3_1 ^ s3_1) << 8 | (f5_1 ^ s5_1) << 16 | (f7_1 ^ s7_1) << 24);
      this.sboxStage1.setKeyWord6(f1_2 ^ s1_2 | (f3_2 ^ s3_2) << 8 | (f5_2 ^ s5_2) << 16 | (f7_2 ^ s7_2) << 24);
      this.sboxStage1.setKeyWord7(f1_3 ^ s1_3 | (f3_3 ^ s3_3) << 8 | (f5_3 ^ s5_3) << 16 | (f7_3 ^ s7_3) << 24);
      // Stages two to four keep the same byte layout but pair first with shifted and combined
      // words of second; a term of the form 255 ^ ... is the bitwise complement of that byte.
      this.sboxStage2.setKeyWord0(f2_0 ^ s4_0 | (f4_0 ^ s6_0) << 8 | (f6_0 ^ s0_0 ^ s2_0) << 16 | (f0_0 ^ f2_0 ^ s2_0 ^ s4_0) << 24);
      this.sboxStage2.setKeyWord1(f2_1 ^ s4_1 | (f4_1 ^ s6_1) << 8 | (f6_1 ^ s0_1 ^ s2_1) << 16 | (f0_1 ^ f2_1 ^ s2_1 ^ s4_1) << 24);
      this.sboxStage2.setKeyWord2(f2_2 ^ s4_2 | (f4_2 ^ s6_2) << 8 | (f6_2 ^ s0_2 ^ s2_2) << 16 | (f0_2 ^ f2_2 ^ s2_2 ^ s4_2) << 24);
      this.sboxStage2.setKeyWord3(f2_3 ^ s4_3 | (f4_3 ^ s6_3) << 8 | (f6_3 ^ s0_3 ^ s2_3) << 16 | (f0_3 ^ f2_3 ^ s2_3 ^ s4_3) << 24);
      this.sboxStage2.setKeyWord4(f3_0 ^ s5_0 | (f5_0 ^ s7_0) << 8 | (f7_0 ^ s1_0 ^ s3_0) << 16 | (f1_0 ^ f3_0 ^ s3_0 ^ s5_0) << 24);
      this.sboxStage2.setKeyWord5(f3_1 ^ s5_1 | (f5_1 ^ s7_1) << 8 | (f7_1 ^ s1_1 ^ s3_1) << 16 | (f1_1 ^ f3_1 ^ s3_1 ^ s5_1) << 24);
      this.sboxStage2.setKeyWord6(f3_2 ^ s5_2 | (f5_2 ^ s7_2) << 8 | (f7_2 ^ s1_2 ^ s3_2) << 16 | (f1_2 ^ f3_2 ^ s3_2 ^ s5_2) << 24);
      this.sboxStage2.setKeyWord7(f3_3 ^ s5_3 | (f5_3 ^ s7_3) << 8 | (f7_3 ^ s1_3 ^ s3_3) << 16 | (f1_3 ^ f3_3 ^ s3_3 ^ s5_3) << 24);
      // Every XOR of bytes stays within 0-255, even with 255 included, so the four shifted parts
      // of a key word never overlap.
      this.sboxStage3.setKeyWord0(f4_0 ^ s0_0 ^ s2_0 | (255 ^ f6_0 ^ s2_0 ^ s4_0) << 8 | (f0_0 ^ f2_0 ^ s4_0 ^ s6_0) << 16 | (255 ^ f2_0 ^ f4_0 ^ s0_0 ^ s2_0 ^ s6_0) << 24);
      this.sboxStage3.setKeyWord1(255 ^ f4_1 ^ s0_1 ^ s2_1 | (f6_1 ^ s2_1 ^ s4_1) << 8 | (255 ^ f0_1 ^ f2_1 ^ s4_1 ^ s6_1) << 16 | (f2_1 ^ f4_1 ^ s0_1 ^ s2_1 ^ s6_1) << 24);
      this.sboxStage3.setKeyWord2(f4_2 ^ s0_2 ^ s2_2 | (255 ^ f6_2 ^ s2_2 ^ s4_2) << 8 | (255 ^ f0_2 ^ f2_2 ^ s4_2 ^ s6_2) << 16 | (f2_2 ^ f4_2 ^ s0_2 ^ s2_2 ^ s6_2) << 24);
      this.sboxStage3.setKeyWord3(255 ^ f4_3 ^ s0_3 ^ s2_3 | (f6_3 ^ s2_3 ^ s4_3) << 8 | (f0_3 ^ f2_3 ^ s4_3 ^ s6_3) << 16 | (f2_3 ^ f4_3 ^ s0_3 ^ s2_3 ^ s6_3) << 24);
      this.sboxStage3.setKeyWord4(f5_0 ^ s1_0 ^ s3_0 | (255 ^ f7_0 ^ s3_0 ^ s5_0) << 8 | (255 ^ f1_0 ^ f3_0 ^ s5_0 ^ s7_0) << 16 | (255 ^ f3_0 ^ f5_0 ^ s1_0 ^ s3_0 ^ s7_0) << 24);
      this.sboxStage3.setKeyWord5(255 ^ f5_1 ^ s1_1 ^ s3_1 | (f7_1 ^ s3_1 ^ s5_1) << 8 | (f1_1 ^ f3_1 ^ s5_1 ^ s7_1) << 16 | (255 ^ f3_1 ^ f5_1 ^ s1_1 ^ s3_1 ^ s7_1) << 24);
      this.sboxStage3.setKeyWord6(f5_2 ^ s1_2 ^ s3_2 | (255 ^ f7_2 ^ s3_2 ^ s5_2) << 8 | (f1_2 ^ f3_2 ^ s5_2 ^ s7_2) << 16 | (f3_2 ^ f5_2 ^ s1_2 ^ s3_2 ^ s7_2) << 24);
      this.sboxStage3.setKeyWord7(255 ^ f5_3 ^ s1_3 ^ s3_3 | (f7_3 ^ s3_3 ^ s5_3) << 8 | (255 ^ f1_3 ^ f3_3 ^ s5_3 ^ s7_3) << 16 | (255 ^ f3_3 ^ f5_3 ^ s1_3 ^ s3_3 ^ s7_3) << 24);
      this.sboxStage4.setKeyWord0(255 ^ f6_0 ^ s4_0 ^ s6_0 | (f0_0 ^ f2_0 ^ s0_0 ^ s2_0 ^ s6_0) << 8 | (255 ^ f2_0 ^ f4_0 ^ s0_0 ^ s4_0) << 16 | (255 ^ f4_0 ^ f6_0 ^ s2_0 ^ s6_0) << 24);
      this.sboxStage4.setKeyWord1(f6_1 ^ s4_1 ^ s6_1 | (255 ^ f0_1 ^ f2_1 ^ s0_1 ^ s2_1 ^ s6_1) << 8 | (f2_1 ^ f4_1 ^ s0_1 ^ s4_1) << 16 | (255 ^ f4_1 ^ f6_1 ^ s2_1 ^ s6_1) << 24);
      this.sboxStage4.setKeyWord2(255 ^ f6_2 ^ s4_2 ^ s6_2 | (255 ^ f0_2 ^ f2_2 ^ s0_2 ^ s2_2 ^ s6_2) << 8 | (f2_2 ^ f4_2 ^ s0_2 ^ s4_2) << 16 | (255 ^ f4_2 ^ f6_2 ^ s2_2 ^ s6_2) << 24);
      this.sboxStage4.setKeyWord3(f6_3 ^ s4_3 ^ s6_3 | (f0_3 ^ f2_3 ^ s0_3 ^ s2_3 ^ s6_3) << 8 | (f2_3 ^ f4_3 ^ s0_3 ^ s4_3) << 16 | (255 ^ f4_3 ^ f6_3 ^ s2_3 ^ s6_3) << 24);
      this.sboxStage4.setKeyWord4(255 ^ f7_0 ^ s5_0 ^ s7_0 | (255 ^ f1_0 ^ f3_0 ^ s1_0 ^ s3_0 ^ s7_0) << 8 | (255 ^ f3_0 ^ f5_0 ^ s1_0 ^ s5_0) << 16 | (255 ^ f5_0 ^ f7_0 ^ s3_0 ^ s7_0) << 24);
      this.sboxStage4.setKeyWord5(f7_1 ^ s5_1 ^ s7_1 | (f1_1 ^ f3_1 ^ s1_1 ^ s3_1 ^ s7_1) << 8 | (255 ^ f3_1 ^ f5_1 ^ s1_1 ^ s5_1) << 16 | (255 ^ f5_1 ^ f7_1 ^ s3_1 ^ s7_1) << 24);
      this.sboxStage4.setKeyWord6(255 ^ f7_2 ^ s5_2 ^ s7_2 | (f1_2 ^ f3_2 ^ s1_2 ^ s3_2 ^ s7_2) << 8 | (f3_2 ^ f5_2 ^ s1_2 ^ s5_2) << 16 | (255 ^ f5_2 ^ f7_2 ^ s3_2 ^ s7_2) << 24);
      this.sboxStage4.setKeyWord7(f7_3 ^ s5_3 ^ s7_3 | (255 ^ f1_3 ^ f3_3 ^ s1_3 ^ s3_3 ^ s7_3) << 8 | (255 ^ f3_3 ^ f5_3 ^ s1_3 ^ s5_3) << 16 | (255 ^ f5_3 ^ f7_3 ^ s3_3 ^ s7_3) << 24);
   }

   // Combines the state, the message words and the encrypted words back into first.
   private static void linearTransform(int[] first, int[] second, int[] third) {
      // Splits all 24 input words into 16-bit halves: suffix h is bits 16-31 and l is bits 0-15.
      int a0 = first[0];
      int a0h = a0 >>> 16;
      int a0l = a0 & '\uffff';
      int a1 = first[1];
      int a1h = a1 >>> 16;
      int a1l = a1 & '\uffff';
      int a2 = first[2];
      int a2h = a2 >>> 16;
      int a2l = a2 & '\uffff';
      int a3 = first[3];
      int a3h = a3 >>> 16;
      int a3l = a3 & '\uffff';
      int a4 = first[4];
      int a4h = a4 >>> 16;
      int a4l = a4 & '\uffff';
      int a5 = first[5];
      int a5h = a5 >>> 16;
      int a5l = a5 & '\uffff';
      int a6 = first[6];
      int a6h = a6 >>> 16;
      int a6l = a6 & '\uffff';
      int a7 = first[7];
      int a7h = a7 >>> 16;
      int a7l = a7 & '\uffff';
      int b0 = second[0];
      int b0h = b0 >>> 16;
      int b0l = b0 & '\uffff';
      int b1 = second[1];
      int b1h = b1 >>> 16;
      int b1l = b1 & '\uffff';
      int b2 = second[2];
      int b2h = b2 >>> 16;
      int b2l = b2 & '\uffff';
      int b3 = second[3];
      int b3h = b3 >>> 16;
      int b3l = b3 & '\uffff';
      int b4 = second[4];
      int b4h = b4 >>> 16;
      int b4l = b4 & '\uffff';
      int b5 = second[5];
      int b5h = b5 >>> 16;
      int b5l = b5 & '\uffff';
      int b6 = second[6];
      int b6h = b6 >>> 16;
      int b6l = b6 & '\uffff';
      int b7 = second[7];
      int b7h = b7 >>> 16;
      int b7l = b7 & '\uffff';
      int c0 = third[0];
      int c0h = c0 >>> 16;
      int c0l = c0 & '\uffff';
      int c1 = third[1];
      int c1h = c1 >>> 16;
      int c1l = c1 & '\uffff';
      int c2 = third[2];
      int c2h = c2 >>> 16;
      int c2l = c2 & '\uffff';
      int c3 = third[3];
      int c3h = c3 >>> 16;
      int c3l = c3 & '\uffff';
      int c4 = third[4];
      int c4h = c4 >>> 16;
      int c4l = c4 & '\uffff';
      int c5 = third[5];
      int c5h = c5 >>> 16;
      int c5l = c5 & '\uffff';
      int c6 = third[6];
      int c6h = c6 >>> 16;
      int c6l = c6 & '\uffff';
      int c7 = third[7];
      int c7h = c7 >>> 16;
      int c7l = c7 & '\uffff';
      // Shared XOR terms of 16-bit halves, each reused by several output words; every term stays
      // below 65536.
      int t72 = b2h ^ a2l;
      int t73 = b0l ^ b1h ^ b3h ^ b6h ^ a3l ^ a6l ^ a7h;
      int t74 = t72 ^ c7h ^ b5l ^ b6l ^ a4h;
      int t75 = c6h ^ b4l ^ a3h ^ a5h ^ a7l;
      int t76 = t74 ^ c1h ^ c3l ^ b3l ^ b4h ^ b5h ^ b6h ^ b7l ^ a0l ^ a2h ^ a4l ^ a5l ^ a6l ^ a6h ^ a7l;
      int t77 = t75 ^ c0h ^ c2h ^ c3l ^ c4h ^ c6l ^ c7l ^ b0h ^ b2l ^ b5h ^ b7l ^ a0h ^ a1h ^ a5l ^ a6h;
      int t78 = t73 ^ c0l ^ c2h ^ c4l ^ c6h ^ b3l ^ b5h ^ b7l ^ a0h ^ a2h ^ a5l ^ a6h;
      int t79 = t74 ^ c0h ^ c1l ^ c2l ^ c4l ^ c5h ^ b0l ^ b0h ^ b3l ^ a0h ^ a2h ^ a7h;
      int t80 = t73 ^ c1l ^ c7l ^ b1l ^ b2l ^ b4l ^ b7l ^ a1h ^ a3h ^ a6h;
      int t81 = t72 ^ c1h ^ c3h ^ c5l ^ c5h ^ b0h ^ b2l ^ b4h ^ b7h ^ a0l ^ a1h ^ a4l ^ a7l;
      int t82 = t72 ^ c0l ^ b1l ^ b3l ^ b3h ^ b5h ^ a0h ^ a2h ^ a3l ^ a5l;
      int t83 = t75 ^ c3h ^ b4h ^ b6h ^ a1l ^ a4l ^ a6l;
      int t84 = b0h ^ b5l ^ a4h;
      int t85 = c1l ^ c6l ^ b1h ^ b4l ^ b7l ^ a1l ^ a3h ^ a6h;
      int t86 = t84 ^ c4h ^ c7l ^ c7h;
      int t87 = c0h ^ c2l ^ b3h ^ b7h ^ a3l;
      int t88 = t84 ^ c2l ^ c6l;
      int t89 = c0h ^ c4h ^ c5l ^ a0l;
      int t90 = c4l ^ b1l ^ b6l;
      int t91 = c6h ^ b2l ^ a1h;
      int t92 = c5l ^ b0l ^ a7h;
      int t93 = c0l ^ c7l ^ a5h;
      int t94 = c5h ^ a5h ^ a7l;
      int t95 = b4h ^ b7h ^ a4l;
      int t96 = b6h ^ a6l;
      int t97 = c1h ^ b6l;
      int t98 = c5h ^ b1h;
      int t99 = c3l ^ a0h;
      int t100 = c4h ^ a1l;
      int t101 = c3h ^ c6l;
      int t102 = b2l ^ a1h;
      int t103 = b2h ^ a2l;
      int t104 = b4l ^ a3h;
      // Each output word is its low half ORed with its high half shifted left 16; both halves are
      // under 65536, so they cannot collide. first is written only after every input half has been
      // read, so the in-place overwrite does not disturb later reads.
      first[0] = t77 ^ t92 ^ t98 ^ c3h ^ c7h | (t81 ^ t90 ^ t93 ^ t99 ^ c0h ^ c6h) << 16;
      first[1] = t79 ^ t96 ^ t100 ^ t101 ^ c7l ^ b7h | (t78 ^ t89 ^ b6l ^ b7h) << 16;
      first[2] = t80 ^ t89 ^ t94 ^ c3l | (t81 ^ t85 ^ c7h) << 16;
      first[3] = t79 ^ t91 ^ c0l ^ b1h ^ b4h ^ a4l ^ a7l | (t82 ^ t86 ^ t96 ^ t102 ^ c2h ^ a0l) << 16;
      first[4] = t82 ^ t85 ^ t97 ^ c3l ^ c5l ^ a5h | (t83 ^ t87 ^ t97 ^ t98 ^ t102 ^ b3l ^ a2h) << 16;
      first[5] = t80 ^ t88 ^ t95 ^ t103 ^ c2h ^ c4l ^ b6l | (t76 ^ t91 ^ t100 ^ t104 ^ c2h ^ b0l ^ a0h ^ a7h) << 16;
      first[6] = t76 ^ t87 ^ t93 ^ t101 ^ c1l ^ c5l ^ b0h | (t78 ^ t88 ^ t94 ^ t104 ^ c3h) << 16;
      first[7] = t77 ^ t90 ^ t95 ^ b3h ^ a0l ^ a3l | (t83 ^ t86 ^ t92 ^ t99 ^ t103 ^ c1l) << 16;
   }

   /**
    * Allocates a fresh 32-byte array and finishes the digest through readInto, which also resets
    * the state.
    */
   public byte[] readBytes() {
      if(!this.initialized) {
         throw new IllegalStateException("digest was not initialized");
      } else {
         byte[] out = new byte[32];
         this.readInto(out, 0);
         return out;
      }
   }

   /**
    * Needs 32 bytes starting at offset; a smaller array throws IllegalArgumentException before any
    * state changes.
    */
   public void readInto(byte[] out, int offset) {
      if(!this.initialized) {
         throw new IllegalStateException("digest was not initialized");
      } else if(out.length < offset + 32) {
         throw new IllegalArgumentException("invalid mode specified");
      } else {
         // keyWords holds the final bit count as a 256-bit number. For example, after 40 bytes one
         // block has been compressed and bufferPos is 64, so stateH becomes 256 + 64 = 320.
         System.arraycopy(ZERO_BLOCK, 0, this.keyWords, 0, 8);
         this.keyWords[0] = this.bufferPos;
         addModular(this.stateH, this.keyWords);
         addModular(this.stateN, this.block);
         // The last block is hashed even when empty: with bufferPos 0 the block is all zero and is
         // still transformed. The length and then the sum are folded in after it, in that order.
         this.transform(this.checksum, this.block);
         this.transform(this.checksum, this.stateH);
         this.transform(this.checksum, this.stateN);
         // Writes checksum in reverse: the lowest byte of checksum[0] goes to out[offset + 31] and
         // the top byte of checksum[7] to out[offset]. Java masks int shift counts to five bits,
         // so bitPos 40 shifts checksum[1] by 8.
         int bitPos = 0;

         for(int byteIdx = 31; bitPos < 256; --byteIdx) {
            out[byteIdx + offset] = (byte)(this.checksum[bitPos >>> 5] >>> bitPos);
            bitPos += 8;
         }

         // Resetting lets the object hash another message from the same sync without a new
         // setSync.
         this.resetState();
      }
   }

   /**
    * Adds two 256-bit little-endian numbers and writes the sum into target. The carry out of word
    * 7 is dropped, so the sum wraps modulo 2^256. For example, target[0] = 0xFFFFFFFF plus
    * addend[0] = 1 gives target[0] = 0 and carries 1 into target[1].
    */
   private static void addModular(int[] target, int[] addend) {
      long carry = 0L;

      for(int i = 0; i < 8; ++i) {
         carry = (carry >>> 32) + ((long)target[i] & 4294967295L) + ((long)addend[i] & 4294967295L);
         target[i] = (int)carry;
      }

   }

   /**
    * Calls setSync with 32 zero bytes, discarding buffered input and replacing any earlier sync.
    */
   public void flush() {
      this.setSync(new byte[32]);
   }

   /**
    * Fixed output length in bytes, equal to DIGEST_SIZE.
    */
   public int size() {
      return 32;
   }

   /**
    * Also fixed at 32, whatever has been written.
    */
   public int remaining() {
      return 32;
   }

   /**
    * Package-level access to the stage objects; a replaced stage is the one that mixRound keys,
    * applyKeyStages uses and resetState resets from then on.
    */
   TwofishCipher getStage1() {
      return this.sboxStage1;
   }

   void setStage1(TwofishCipher stage) {
      this.sboxStage1 = stage;
   }

   TwofishCipher getStage2() {
      return this.sboxStage2;
   }

   void setStage2(TwofishCipher stage) {
      this.sboxStage2 = stage;
   }

   TwofishCipher getStage3() {
      return this.sboxStage3;
   }

   void setStage3(TwofishCipher stage) {
      this.sboxStage3 = stage;
   }

   TwofishCipher getStage4() {
      return this.sboxStage4;
   }

   void setStage4(TwofishCipher stage) {
      this.sboxStage4 = stage;
   }
}
