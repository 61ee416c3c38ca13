/*
 * Reads identifying bytes from a card session by selecting an applet and then requesting key data.
 * The primary value is an 8-byte slice of that reply. A failed status or a short reply raises
 * SmartCardException, and the hex method returns a fixed type label instead of encoding its input.
 */
package com.melrinia.security.scard;

final class JacartaGostCard extends CardAdapter {
   private CardSession card;

   JacartaGostCard(CardSession card) {
      this.card = card;
   }

   @Override
   final byte[] readPrimary() {
      byte[] primary = new byte[8];
      // readKeyData guarantees at least 24 bytes, so bytes 16 to 23 always fit.
      System.arraycopy(readSecondary(), 16, primary, 0, 8);
      return primary;
   }

   // SELECT the applet by its AID
   final boolean selectApplet() {
      return this.card.transmit(new CommandAPDU2(0, -92, 4, 0, new byte[]{-96, 0, 0, 4, 72, 1, 1, 1, 6, 2}, 0)).getSw() == 36864;
   }

   final byte[] readKeyData() {
      ResponseApdu response;
      // Both the expected status and at least 24 data bytes are required.
      if ((response = this.card.transmit(new CommandAPDU2(128, 21, 16, 0))).getSw() == 36864 && response.getData().length >= 24) {
         return response.getData();
      } else {
         throw new SmartCardException("69A6");
      }
   }

   @Override
   final byte[] readSecondary() {
      if (!this.selectApplet()) {
         throw new SmartCardException("69A6");
      } else {
         return this.readKeyData();
      }
   }

   @Override
   final String toText(byte[] bytes) {
      return MultiSoftToolkit.bytesToHex(bytes);
   }

   @Override
   final String toHex(byte[] bytes) {
      return "JACARTA_GOST";
   }
}
