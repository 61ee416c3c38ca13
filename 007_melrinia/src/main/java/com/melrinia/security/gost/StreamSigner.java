/*
 * Defines stream signing and verification over a caller-supplied hash. setPrivateKey delegates to
 * setSignerParams with a null hash OID, leaving subclasses to handle that default.
 */
package com.melrinia.security.gost;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamSigner extends GostSignerBase {
  
  @Override
  public void setPrivateKey( com.melrinia.security.GostKeyBase key ) {
    setSignerParams( null, key );
  }

  public abstract void setSignerParams( String hashOID, com.melrinia.security.GostKeyBase key );

  public abstract byte[] signStream( GostHash hash, InputStream input ) throws IOException;

  public abstract boolean verifyStream( GostHash hash, InputStream input );
}
