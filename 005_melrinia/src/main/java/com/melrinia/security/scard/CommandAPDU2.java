/*
 * Holds a smart-card command as header values (class, instruction, two parameters), an optional
 * window into a data array given by offset and length, and an expected response length. Every
 * public constructor funnels into the package-private full constructor, filling absent parts with
 * null or zero. The hex form parses a whole command and points the data window into the parsed
 * array. The data array is kept by reference, not copied, and is exposed through the getters as
 * is.
 */
package com.melrinia.security.scard;

final class CommandAPDU2 {
   private int cla;
   private int ins;
   private int p1;
   private int p2;
   private byte[] data;
   private int dataOffset;
   private int dataLength;
   private int expectedLength;

   public CommandAPDU2(int cla, int ins, int p1, int p2) {
      this(cla, ins, p1, p2, null, 0, 0, 0);
   }

   public CommandAPDU2(int cla, int ins, int p1, int p2, int expectedLength) {
      this(cla, ins, p1, p2, null, 0, 0, expectedLength);
   }

   public CommandAPDU2(int cla, int ins, int p1, int p2, byte[] data) {
      // lengthOf lets a null array mean an empty window of length 0.
      this(cla, ins, p1, p2, data, 0, lengthOf(data), 0);
   }

   public CommandAPDU2(int cla, int ins, int p1, int p2, byte[] data, int dataOffset, int dataLength) {
      this(cla, ins, p1, p2, data, dataOffset, dataLength, 0);
   }

   public CommandAPDU2(int cla, int ins, int p1, int p2, byte[] data, int expectedLength) {
      this(cla, ins, p1, p2, data, 0, lengthOf(data), expectedLength);
   }

   public CommandAPDU2(String hex) {
      this(MultiSoftToolkit.hexToBytes(hex));
   }

   // Header bytes are CLA, INS, P1, P2; data, if any, starts after the Lc byte
   private CommandAPDU2(byte[] apdu) {
      // The array needs at least four bytes or indexing fails, and header bytes keep their sign,
      // so 0xA4 becomes -92. For "00A4040002" plus two more bytes (7 in all), data is the whole
      // array at offset 5 with length 2. Byte 4 is skipped, not checked, and the expected length
      // stays 0.
      this(
         (int)apdu[0],
         (int)apdu[1],
         (int)apdu[2],
         (int)apdu[3],
         apdu.length > 4 ? apdu : null,
         apdu.length > 4 ? 5 : 0,
         apdu.length > 4 ? apdu.length - 5 : 0
      );
   }

   private static int lengthOf(byte[] data) {
      return data == null ? 0 : data.length;
   }

   CommandAPDU2(int cla, int ins, int p1, int p2, byte[] data, int dataOffset, int dataLength, int expectedLength) {
      this.cla = cla;
      this.ins = ins;
      this.p1 = p1;
      this.p2 = p2;
      this.data = data;
      this.dataOffset = dataOffset;
      this.dataLength = dataLength;
      this.expectedLength = expectedLength;
   }

   public final int getCla() {
      return this.cla;
   }

   public final int getIns() {
      return this.ins;
   }

   public final int getP1() {
      return this.p1;
   }

   public final int getP2() {
      return this.p2;
   }

   public final byte[] getData() {
      return this.data;
   }

   public final int getDataOffset() {
      return this.dataOffset;
   }

   public final int getDataLength() {
      return this.dataLength;
   }

   public final int getExpectedLength() {
      return this.expectedLength;
   }

   @Override
   public final String toString() {
      // A null array reports 0 data bytes even when dataLength is nonzero.
      int dataBytes = this.data != null ? this.dataLength : 0;
      int nc = this.dataLength;
      int ne = this.expectedLength;
      return "CommandAPDU: " + dataBytes + " bytes, nc=" + nc + ", ne=" + ne;
   }
}
