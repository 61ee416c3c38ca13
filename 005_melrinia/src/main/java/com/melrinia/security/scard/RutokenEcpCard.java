/*
 * Reads two data objects from a card session and derives a decimal serial string and a type label
 * from the bytes. Each reply's data is returned without a status check.
 */
package com.melrinia.security.scard;

final class RutokenEcpCard extends CardAdapter {
   private CardSession card;

   RutokenEcpCard(CardSession card) {
      this.card = card;
   }

   @Override
   final byte[] readPrimary() {
      return this.card.transmit(new CommandAPDU2(0, 202, 1, 129, 8), -1).getData();
   }

   @Override
   final byte[] readSecondary() {
      return this.card.transmit(new CommandAPDU2(0, 202, 1, 137, 12), -1).getData();
   }

   @Override
   final String toText(byte[] bytes) {
      byte[] serial = new byte[4];
      // Bytes 4 to 7 are turned to hex, parsed base 16 and printed in decimal. If that hex is
      // 0001e240, the value is 123456, and one zero is added because it has fewer than 10 digits,
      // giving "0123456".
      System.arraycopy(bytes, 4, serial, 0, 4);
      String text;
      if ((text = Long.valueOf(MultiSoftToolkit.bytesToHex(serial), 16).toString()).length() < 10) {
         text = "0" + text;
      }

      return text;
   }

   @Override
   final String toHex(byte[] bytes) {
      // The second label is chosen only when byte 4 is 23 or 24 and byte 5 is 2.
      return bytes[4] != 23 && bytes[4] != 24 || bytes[5] != 2 ? "RUTOKEN_ECP" : "RUTOKEN_ECP_2";
   }
}
