/*
 * Reader variant whose decodeBytes ignores its input and always reports ST19.
 */
package com.melrinia.security.gost;

class St19Variant extends RutokenCardReader {
  
  St19Variant(SmartCardAppletBase applet) {
    super( applet );
  }

  @Override
  String decodeBytes( byte[] data ) {
    return "ST19";
  }
}
