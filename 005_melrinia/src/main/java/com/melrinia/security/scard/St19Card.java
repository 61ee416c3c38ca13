/*
 * Keeps its parent's reading unchanged and only reports a fixed type label, ignoring the bytes
 * passed in.
 */
package com.melrinia.security.scard;

final class St19Card extends RutokenSerialReader {
   St19Card(CardSession card) {
      super(card);
   }

   @Override
   final String toHex(byte[] bytes) {
      return "ST19";
   }
}
