/*
 * Reads identifier bytes from a card session and turns them into text. readPrimary sends a
 * selection command before its data request, and readSecondary returns its reply unchecked.
 */
package com.melrinia.security.scard;

import java.io.UnsupportedEncodingException;

class MskeyKCard extends CardAdapter {
   private CardSession card;

   MskeyKCard(CardSession card) {
      this.card = card;
   }

   @Override
   final byte[] readPrimary() {
      // Only this one status aborts; any other status from the selection still goes on to the
      // read.
      if (this.card.transmit(new CommandAPDU2(0, 164, 0, 12, new byte[]{63, 0})).getSw() == 27266) {
         throw new SmartCardException("69A6");
      } else {
         ResponseApdu response;
         // The reply must carry the expected status and at least 12 bytes.
         if ((response = this.card.transmit(new CommandAPDU2(0, 202, 0, 209))).getSw() == 36864 && response.getData().length >= 12) {
            return response.getData();
         } else {
            throw new SmartCardException("69A6");
         }
      }
   }

   @Override
   final byte[] readSecondary() {
      // No status check is made; the reply data is returned whatever the status.
      return this.card.transmit(new CommandAPDU2(1 << 7, 254, 0, 0), -1).getData();
   }

   @Override
   String toText(byte[] bytes) {
      try {
         String text;
         // Hyphens are dropped and a leading "MELRINIA" is cut, so "MELRINIA-12-345" becomes "12345".
         if ((text = (new String(bytes, "ASCII")).replaceAll("-", "")).startsWith("MELRINIA")) {
            text = text.substring(5);
         }

         // Odd-length text gets a leading zero, so "12345" becomes "012345".
         if (text.length() % 2 != 0) {
            text = "0" + text;
         }

         return text;
      } catch (UnsupportedEncodingException e) {
         // ASCII is a standard charset, so this empty result is reached only if the platform lacks
         // it.
         return "";
      }
   }

   @Override
   final String toHex(byte[] bytes) {
      return "MSKEY_K";
   }
}
